/*
 * Answers user questions under indurama by calling ProductRepository.chatCliente with a fixed
 * code. This is the same repository bean the tecnologia controller uses. Admins can trigger its
 * embedding generation from here. Unlike the sibling controllers, a failure while answering is
 * logged and turned into an HTTP 500.
 */
package ec.tws2.back.lhia.controller;

import ec.tws2.back.lhia.data.ClienteConsumo;
import ec.tws2.back.lhia.data.RespuestaRobot;
import ec.tws2.back.lhia.service.ProductRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("indurama")
public class ProductInduramaController {
	/**
	 * This java.util.logging logger is used only on the failure path of getProduct.
	 */
	private Logger log = Logger.getLogger(ProductInduramaController.class.getName());
	@Autowired
	private ProductRepository productRepository;
	@PostMapping(value = "/questionV2", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
    public RespuestaRobot getProduct(@RequestBody ClienteConsumo cliente) {
		RespuestaRobot resp=new RespuestaRobot();
		try {
			// Only the question and the constant "001" reach the repository; the conversation list
			// from the body is not passed on.
			String res=productRepository.chatCliente(cliente.getQuestion(),"001");
			resp.setRespuesta(res);			
		}catch(Exception e) {
			log.log(Level.SEVERE, "No se pudo responder la pregunta", e);
			// Rethrowing as ResponseStatusException keeps the original cause attached but makes
			// Spring answer 500 with this reason. Any Exception is caught, including runtime ones.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "No se pudo responder la pregunta", e);
		}
		return resp;
    }
	@GetMapping("/generaEmb")
	@CrossOrigin
	@PreAuthorize("hasRole('admin')")
    public void generaEmb() {
		// There is no try/catch here, so a failure in generation surfaces through Spring's default
		// error handling.
		productRepository.generateEmbeddingsForProducts();
    }    
}
