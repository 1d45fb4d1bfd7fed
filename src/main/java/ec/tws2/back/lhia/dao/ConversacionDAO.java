/*
 * Spring Data repository for TConversacion rows. It adds a native lookup by the identificador
 * column alongside the inherited CRUD methods.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.TConversacion;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConversacionDAO  extends JpaRepository<TConversacion, Long>  {
	/**
	 * Returns null when no row matches. More than one match makes Spring Data throw, so
	 * identificador values need to be unique.
	 */
	@Query(value = "SELECT * FROM t_conversacion p WHERE p.identificador = :identificador",nativeQuery = true)
	public TConversacion getConversacion(@Param(value = "identificador") String identificador);
}
