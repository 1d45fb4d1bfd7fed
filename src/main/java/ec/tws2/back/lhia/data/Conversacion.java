package ec.tws2.back.lhia.data;

/**
 * One chat message: role (system, user or assistant) and its content.
 */
public class Conversacion {

    String role;

    String content;

    public Conversacion() {
    }

    public Conversacion(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
