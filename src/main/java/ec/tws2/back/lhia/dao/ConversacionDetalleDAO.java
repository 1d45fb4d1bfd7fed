/*
 * Spring Data repository for conversation detail rows, with one native query that fetches every
 * detail of a conversation found by its identificador.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.TConversacionDetalle;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConversacionDetalleDAO  extends JpaRepository<TConversacionDetalle, Long>  {
	/**
	 * Uses an implicit join on id_conversacion, so an unknown identificador yields an empty list.
	 * The query has no ORDER BY, so rows come back in whatever order the database returns.
	 */
	@Query(value = "SELECT d.* FROM t_conversacion p, t_conversacion_detalle d " + 
			"WHERE p.id_conversacion=d.id_conversacion and p.identificador = :identificador",nativeQuery = true)
	public List<TConversacionDetalle> listadoConversacionDet(@Param(value = "identificador") String identificador);
}
