/*
 * Holds one client request: the question text, an identifier and the earlier conversation as a
 * list of Conversacion messages. The list starts empty rather than null, so callers can append to
 * it without a check.
 */
package ec.tws2.back.lhia.data;

import java.util.ArrayList;
import java.util.List;

public class ClienteConsumo {

    String question;

    List<Conversacion> lstConversation = new ArrayList<>();

    String id;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<Conversacion> getLstConversation() {
        return lstConversation;
    }

    public void setLstConversation(List<Conversacion> lstConversation) {
        this.lstConversation = lstConversation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
