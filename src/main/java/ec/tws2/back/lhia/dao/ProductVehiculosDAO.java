/*
 * Spring Data repository for ProductVehiculos rows. It has an uncached native query that returns
 * rows with generado equal to 0 and a findAll cached in promptsVeh.
 */
package ec.tws2.back.lhia.dao;

import ec.tws2.back.lhia.entity.ProductVehiculos;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductVehiculosDAO  extends JpaRepository<ProductVehiculos, Long>  {
	/**
	 * This query names table Product_Vehiculos directly and is not cached, so each call reflects
	 * current data.
	 */
	@Query(value = "SELECT * FROM Product_Vehiculos p WHERE p.generado = 0",nativeQuery = true)
	public List<ProductVehiculos> listadoProductosNG();
	/**
	 * With no arguments, every call maps to the same promptsVeh entry, so changes made after the
	 * first load are not returned until that entry is evicted.
	 */
	@Cacheable("promptsVeh")
	@Override
	public List<ProductVehiculos> findAll();	
}
