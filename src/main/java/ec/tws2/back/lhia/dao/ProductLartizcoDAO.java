/*
 * Spring Data repository for ProductLartizco rows. It has an uncached native query for rows with
 * generado equal to 0 and a findAll whose result is held in the promptsLar cache.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.ProductLartizco;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductLartizcoDAO  extends JpaRepository<ProductLartizco, Long>  {
	/**
	 * This query targets table Product_Artisco by name, so the string must change if that table is
	 * renamed.
	 */
	@Query(value = "SELECT * FROM Product_Artisco p WHERE p.generado = 0",nativeQuery = true)
	public List<ProductLartizco> listadoProductosNG();
	/**
	 * The first result is reused for every later call, because a no-argument findAll has only one
	 * cache key.
	 */
	@Cacheable("promptsLar")
	@Override
	public List<ProductLartizco> findAll();

}
