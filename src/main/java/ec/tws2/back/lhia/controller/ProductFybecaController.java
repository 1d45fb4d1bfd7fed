/*
 * Serves question endpoints under fybeca in two forms. questionV2 sends the question and the
 * client's conversation list to ProductFybecaRepository. questionV3 sends the question and the
 * client id to ProductFybecaNewRepository instead. Admin-only GETs trigger embedding generation
 * and return a fixed sample request body.
 */
package ec.tws2.back.lhia.controller;

import ec.tws2.back.lhia.data.ClienteConsumo;
import ec.tws2.back.lhia.data.RespuestaRobot;
import ec.tws2.back.lhia.service.ProductFybecaNewRepository;
import ec.tws2.back.lhia.service.ProductFybecaRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("fybeca")
public class ProductFybecaController {
	@Autowired
	private ProductFybecaRepository productRepository;
	@Autowired
	private ProductFybecaNewRepository productNewRepository;
	@PostMapping(value = "/questionV2", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
    public RespuestaRobot getProduct(@RequestBody ClienteConsumo cliente) {
		RespuestaRobot resp=new RespuestaRobot();
		// This is the same flow as the other V2 controllers, using the conversation history
		// supplied in the request body.
		String res=productRepository.findProductsByQuestion(cliente.getQuestion(),cliente.getLstConversation());
		resp.setRespuesta(res);
		return resp;
    }
	@PostMapping(value = "/questionV3", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
    public RespuestaRobot getProductV3(@RequestBody ClienteConsumo cliente) {
		RespuestaRobot resp=new RespuestaRobot();
		// Only question and id are read on this version, so any lstConversation in the body is
		// ignored.
		String res=productNewRepository.findProductsByQuestion(cliente.getQuestion(),cliente.getId());
		resp.setRespuesta(res);
		return resp;
    }
	@GetMapping("/generaEmb")
	@PreAuthorize("hasRole('admin')")
	public void generaEmb() {
		// Embeddings are generated only through the V2 repository; this controller has no trigger
		// for the V3 repository.
		productRepository.generateEmbeddingsForProducts();
    }
	@GetMapping("/getCliente")
	@CrossOrigin
	@PreAuthorize("hasRole('admin')")
    public ClienteConsumo getCliente() {
		// The method reads no data. It builds a hard-coded ClienteConsumo filled with exactly the
		// two fields that questionV3 reads, question and id.
		ClienteConsumo cliente=new ClienteConsumo();
		cliente.setQuestion("Tienen finalin?");
		cliente.setId("6b8f052e-37f1-4e7c-8f2c-48c0b9f986c7");
		return cliente;
    }
}
