/*
 * Spring Data repository for Product rows. It adds a native query for rows whose generado column
 * is 0 and caches findAll in the prompts cache.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.Product;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductDAO  extends JpaRepository<Product, Long>  {
	/**
	 * This query is not cached, so each call reads the current rows.
	 */
	@Query(value = "SELECT * FROM Product p WHERE p.generado = 0",nativeQuery = true)
	public List<Product> listadoProductosNG();
	/**
	 * findAll takes no arguments, so every call shares one cache key. After the first call, later
	 * inserts or updates do not appear here until the prompts cache is cleared.
	 */
	@Cacheable("prompts")
	@Override
	public List<Product> findAll();
}
