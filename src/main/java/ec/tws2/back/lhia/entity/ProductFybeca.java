package ec.tws2.back.lhia.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "product_fybeca")
public class ProductFybeca extends ProductBase {

    private String principio_activo;

    public String getPrincipio_activo() {
        return principio_activo;
    }
}
