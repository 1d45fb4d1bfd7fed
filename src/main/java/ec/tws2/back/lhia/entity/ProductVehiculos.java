package ec.tws2.back.lhia.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "product_vehiculos")
public class ProductVehiculos extends ProductBase {

    private String name;

    public String getName() {
        return name;
    }
}
