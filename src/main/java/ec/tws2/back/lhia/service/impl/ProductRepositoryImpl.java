package ec.tws2.back.lhia.service.impl;

import ec.tws2.back.lhia.dao.ConversacionDAO;
import ec.tws2.back.lhia.dao.ConversacionDetalleDAO;
import ec.tws2.back.lhia.dao.ProductDAO;
import ec.tws2.back.lhia.data.Conversacion;
import ec.tws2.back.lhia.entity.Product;
import ec.tws2.back.lhia.entity.TConversacion;
import ec.tws2.back.lhia.entity.TConversacionDetalle;
import ec.tws2.back.lhia.service.ProductRepository;
import ec.tws2.back.lhia.util.UtilLhia;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers questions on technology products: ranks them by embedding similarity and sends the best
 * three as CONTEXTO to the chat endpoint. chatCliente keeps the conversation in the database by id.
 */
@Service
public class ProductRepositoryImpl implements ProductRepository {
    private Logger log = Logger.getLogger(ProductRepositoryImpl.class.getName());
    UtilLhia util = new UtilLhia();
    String iniTextoNew = "Actúa como un asistente comercial de una tienda de productos de tecnología y responde de manera clara, en maximo dos lineas y precisa a las preguntas de los clientes. Siempre tomando en cuenta el CONTEXTO y enfatizando en los atributos: codigo, modelo, descripcion, marca, precio y stock disponible. Si no encuentras un CONTEXTO adecuado toma en cuenta toda la conversación";

    @Autowired
    private ProductDAO productoDAO;

    @Autowired
    private ConversacionDAO conversacionDAO;

    @Autowired
    private ConversacionDetalleDAO conversacionDetalleDAO;

    // Its embedding, chat and conversation storage calls are shared, not written again.
    @Autowired
    private ProductFybecaNewRepositoryImpl productFybecaNew;

    @Override
    public String findProductsByQuestion(String question, List<Conversacion> lstConversation) {
        lstConversation.add(0, new Conversacion("system", iniTextoNew));
        String promptPrincipal = question + "\nCONTEXTO:\n" + "0)" + util.obtenerUltimaRespuesta(lstConversation) + "\n";
        String embedding = productFybecaNew.generateEmbedding(question);
        List<Product> products = productoDAO.findAll();
        for (Product product : products) {
            product.setScore(util.cosineSimilarity(embedding, product.getEmbedding()));
        }
        Comparator<Product> scoreComparator = (p1, p2) -> Double.compare(p2.getScore(), p1.getScore());
        Collections.sort(products, scoreComparator);
        for (int i = 0; i < Math.min(3, products.size()); i++) {
            log.info(products.get(i).getDescription() + " SCORE:" + products.get(i).getScore());
            if (products.get(i).getScore() >= .80) {
                promptPrincipal = promptPrincipal.concat((i + 1) + ")" + products.get(i).getDescription() + "\n");
            } else {
                promptPrincipal = promptPrincipal.concat((i + 1) + ")No disponemos de ese producto.\n");
            }
        }
        lstConversation.add(new Conversacion("user", promptPrincipal));
        return productFybecaNew.respondePreguntasV3(lstConversation);
    }

    @Override
    public void generateEmbeddingsForProducts() {
        List<Product> products = productoDAO.listadoProductosNG();
        for (Product product : products) {
            product.setEmbedding(productFybecaNew.generateEmbedding(product.getDescription()));
            product.setGenerado(1L);
            productoDAO.save(product);
        }
    }

    /**
     * Answers with the stored messages of the conversation id (created on first use) and stores
     * the question and the answer after them.
     */
    @Override
    public String chatCliente(String question, String id) throws Exception {
        TConversacion conversacion = conversacionDAO.getConversacion(id);
        if (conversacion == null) {
            conversacion = new TConversacion();
            conversacion.setId(0l);
            conversacion.setIdentificador(id);
            conversacion.setSistema("Indurama");
            conversacion.setFecha(Instant.now());
            conversacion = conversacionDAO.save(conversacion);
        }
        List<TConversacionDetalle> lstConversacionDetalle = conversacionDetalleDAO.listadoConversacionDet(id);
        String answer = findProductsByQuestion(question, productFybecaNew.getLstConversacion(lstConversacionDetalle));
        productFybecaNew.guardarDetalle(Arrays.asList("user", "assistant"), Arrays.asList(question, answer), "", lstConversacionDetalle, conversacion);
        return answer;
    }
}
