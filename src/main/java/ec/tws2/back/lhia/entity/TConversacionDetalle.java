package ec.tws2.back.lhia.entity;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "t_conversacion_detalle")
public class TConversacionDetalle {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id_conversacion_detalle")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "id_conversacion")
    private TConversacion conversacion;

    private Long codigo;

    private String rol;

    private String mensaje;

    private String prompts;

    private Instant fecha;

    public void setId(Long id) {
        this.id = id;
    }

    public void setConversacion(TConversacion conversacion) {
        this.conversacion = conversacion;
    }

    public void setCodigo(Long codigo) {
        this.codigo = codigo;
    }

    public String getRol() {
        return rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getPrompts() {
        return prompts;
    }

    public void setPrompts(String prompts) {
        this.prompts = prompts;
    }

    public void setFecha(Instant fecha) {
        this.fecha = fecha;
    }
}
