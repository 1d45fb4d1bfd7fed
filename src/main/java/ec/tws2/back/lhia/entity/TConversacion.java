package ec.tws2.back.lhia.entity;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_conversacion")
public class TConversacion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id_conversacion")
    private Long id;

    private String identificador;

    private String sistema;

    private Instant fecha;

    public void setId(Long id) {
        this.id = id;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public void setFecha(Instant fecha) {
        this.fecha = fecha;
    }
}
