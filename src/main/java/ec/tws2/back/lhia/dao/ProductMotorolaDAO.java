/*
 * Spring Data repository for ProductMotorola rows. It has an uncached native query selecting rows
 * where generado is 0 and a findAll cached in promptsMot.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.ProductMotorola;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductMotorolaDAO  extends JpaRepository<ProductMotorola, Long>  {
	/**
	 * This query reads the Product_Motorola table directly and bypasses the cache, so it reflects
	 * the current generado values.
	 */
	@Query(value = "SELECT * FROM Product_Motorola p WHERE p.generado = 0",nativeQuery = true)
	public List<ProductMotorola> listadoProductosNG();
	/**
	 * The whole list is cached under one key. Rows added or changed after the first call stay
	 * invisible here until promptsMot is cleared.
	 */
	@Cacheable("promptsMot")
	@Override
	public List<ProductMotorola> findAll();	
}
