/*
 * Spring Data repository for ProductFybeca rows. It has an uncached native query for rows with
 * generado equal to 0 and a findAll cached in promptsFy.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.ProductFybeca;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductFybecaDAO  extends JpaRepository<ProductFybeca, Long>  {
	/**
	 * This query reads table Product_Fybeca by name, so the string must follow any rename of that
	 * table.
	 */
	@Query(value = "SELECT * FROM Product_Fybeca p WHERE p.generado = 0",nativeQuery = true)
	public List<ProductFybeca> listadoProductosNG();
	/**
	 * The result is cached under a single key in promptsFy, so it stays the same until that cache
	 * entry is evicted.
	 */
	@Cacheable("promptsFy")
	@Override
	public List<ProductFybeca> findAll();
}
