package ec.tws2.back.lhia.data;

/**
 * The answer returned to the client.
 */
public class RespuestaRobot {

    String respuesta;

    public String getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(String respuesta) {
        this.respuesta = respuesta;
    }
}
