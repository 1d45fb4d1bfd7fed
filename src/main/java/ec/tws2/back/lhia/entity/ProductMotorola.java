package ec.tws2.back.lhia.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "product_motorola")
public class ProductMotorola extends ProductBase {

    private String name;

    private String pais;

    public String getName() {
        return name;
    }

    public String getPais() {
        return pais;
    }
}
