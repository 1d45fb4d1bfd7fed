/*
 * Carries the fields of an email request as plain strings: product, recipient address and name,
 * email type, sender and cost. Jackson reads and writes each field under the key named in its
 * JsonProperty annotation, several of which contain spaces.
 */
package ec.tws2.back.lhia.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Correo {

    @JsonProperty("producto")
    private String producto;
    /**
     * Only the exact key "correo destinatario", with its space, fills this field from JSON; the
     * camel-case Java name is not used as a key.
     */
    @JsonProperty("correo destinatario")
    private String correoDestinatario;
    @JsonProperty("nombre destinatario")
    private String nombreDestinatario;
    @JsonProperty("tipo de correo")
    private String tipoDeCorreo;
    @JsonProperty("remitente")
    private String remitente;
    /**
     * Cost is kept as text, so reading JSON checks no number format or range.
     */
    @JsonProperty("costo")
    private String costo;

    public String getProducto() {
        return producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }

    public String getCorreoDestinatario() {
        return correoDestinatario;
    }

    public void setCorreoDestinatario(String correoDestinatario) {
        this.correoDestinatario = correoDestinatario;
    }

    public String getNombreDestinatario() {
        return nombreDestinatario;
    }

    public void setNombreDestinatario(String nombreDestinatario) {
        this.nombreDestinatario = nombreDestinatario;
    }

    public String getTipoDeCorreo() {
        return tipoDeCorreo;
    }

    public void setTipoDeCorreo(String tipoDeCorreo) {
        this.tipoDeCorreo = tipoDeCorreo;
    }

    public String getRemitente() {
        return remitente;
    }

    public void setRemitente(String remitente) {
        this.remitente = remitente;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order; a null field prints as the word null inside
        // the quotes, for example producto='null'.
        return "Correo{" +
                "producto='" + producto + '\'' +
                ", correoDestinatario='" + correoDestinatario + '\'' +
                ", nombreDestinatario='" + nombreDestinatario + '\'' +
                ", tipoDeCorreo='" + tipoDeCorreo + '\'' +
                ", remitente='" + remitente + '\'' +
                ", costo='" + costo + '\'' +
                '}';
    }
}
