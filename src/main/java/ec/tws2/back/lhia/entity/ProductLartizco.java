package ec.tws2.back.lhia.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "product_artisco")
public class ProductLartizco extends ProductBase {
}
