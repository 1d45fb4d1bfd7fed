/*
 * Answers a question given earlier conversation messages, computes product embeddings, and returns
 * a list of ProductVehiculos entities.
 */
package ec.tws2.back.lhia.service;

import ec.tws2.back.lhia.data.Conversacion;
import ec.tws2.back.lhia.entity.ProductVehiculos;

import java.util.List;

public interface ProductVehiculosRepository {
    String findProductsByQuestion(String question, List<Conversacion> lstConversation);
    void generateEmbeddingsForProducts();
    List<ProductVehiculos> obtenerPrompts();
}
