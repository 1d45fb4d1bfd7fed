/*
 * Exposes endpoints under tecnologia. A user posts a question with its earlier conversation and
 * gets back ProductRepository's text answer wrapped in RespuestaRobot. Admin-only calls either
 * trigger embedding generation for products or hand a list of PDF paths to PdfExtractor to extract
 * and store their text. Access to each endpoint is decided by the role named in its @PreAuthorize.
 */
package ec.tws2.back.lhia.controller;

import ec.tws2.back.lhia.data.ClienteConsumo;
import ec.tws2.back.lhia.data.RespuestaRobot;
import ec.tws2.back.lhia.service.ProductRepository;
import ec.tws2.back.lhia.service.impl.PdfExtractor;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("tecnologia")
public class ProductController {
	@Autowired
	private ProductRepository productRepository;
	@Autowired
	private PdfExtractor pdfExtractor;
	@PostMapping(value = "/questionV2", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
    public RespuestaRobot getProduct(@RequestBody ClienteConsumo cliente) {
		RespuestaRobot resp=new RespuestaRobot();
		// The question and the conversation list are passed on unchanged, and the returned string
		// is the only field set on the response.
		String res=productRepository.findProductsByQuestion(cliente.getQuestion(),cliente.getLstConversation());
		resp.setRespuesta(res);
		return resp;
    }
	@GetMapping("/generaEmb")
	@CrossOrigin
	@PreAuthorize("hasRole('admin')")
    public void generaEmb() {
		// This calls the same ProductRepository method as indurama/generaEmb, because both
		// controllers share one repository bean.
		productRepository.generateEmbeddingsForProducts();
    }    
	@PostMapping(value = "/cargaPdfs", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('admin')")
    public void cargaPdfs(@RequestBody List<String> pdfPaths) throws IOException {
		// An IOException from the extractor is not caught here, so it ends the request as an error
		// response.
		pdfExtractor.extractAndStorePdfTexts(pdfPaths);
    }
}
