/*
 * Holds the SI/NO verdict and short product name that validaContexto asks for, read from JSON
 * under the uppercase keys VERIFICADO and PRODUCTO.
 */
package ec.tws2.back.lhia.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Data {

    @JsonProperty("VERIFICADO")
    String verificado;

    @JsonProperty("PRODUCTO")
    String producto;

    /**
     * Lets Jackson create an instance before it sets fields; both fields then start as null.
     */
    public Data(){
    }

    public Data(String verificado, String producto) {
        this.verificado = verificado;
        this.producto = producto;
    }

    public String getVerificado() {
        return verificado;
    }

    public void setVerificado(String verificado) {
        this.verificado = verificado;
    }

    public String getProducto() {
        return producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }
}
