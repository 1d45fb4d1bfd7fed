package ec.tws2.back.lhia.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "product")
public class Product extends ProductBase {
}
