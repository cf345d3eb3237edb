/*
 * Serves the microservice's OpenAPI description as plain text at services/openapi.yaml by filling
 * a FreeMarker template. init runs once after injection. It loads the main template and the common
 * template, plus an optional frontend template, from the class path root and caches them with the
 * service UUID. Each GET builds a data model from the request's base URL, the UUID and the common
 * and frontend template text, then streams the processed main template.
 */
package com.telbetix.gateway.commons.api;

import com.telbetix.gateway.commons.utilities.Utilities;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@ApplicationScoped
@Path("services/openapi.yaml")
@Produces(MediaType.TEXT_PLAIN)
public class OpenAPI {

	private Template template;
	private Template common_template;
	private Template frontend_template;
	private String uuid;

	@Inject
	private ServletContext servletContext;

	@Inject
	private Utilities utilities;

	@PostConstruct
	public void init() {
		// Pins FreeMarker's behaviour to the 2.3.23 compatibility level.
		final Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);

		// Set the location (class path) of FreeMarker template files
		configuration.setClassForTemplateLoading(this.getClass(), "/");

		Template template = null, common_template = null, frontend_template = null;

		try {
			// load template to memory for later use
			template = configuration.getTemplate("openapi.yaml");
			common_template = configuration.getTemplate("openapi_common.yaml");
			try {
				// The frontend template is optional: any failure leaves it null, and its
				// frontendOpenapi key is then left out of the data model.
				frontend_template = configuration.getTemplate("openapi_frontend.yaml");
			}
			catch (Exception excc) {
				// the frontend template does not exists
			}
			String uuid = utilities.selectService().getMicroserviceDefinition().getUuid();
			this.setTemplate(template);
			this.setCommonTemplate(common_template);
			if (frontend_template != null)
				this.setFrontendTemplate(frontend_template);
			this.setUUID(uuid);
		}
		catch (IOException e) {
			// A missing main or common template raises IOException, which becomes an Error and
			// stops the bean from being created.
			throw new Error(e);
		}

	}

	@GET
	public Response getOpenApiYAML(@Context final HttpServletRequest request) {

		final Template template = this.getTemplate();
		final Template common_template = this.getCommonTemplate();
		final Template frontend_template = this.getFrontendTemplate();
		final String uuid = this.getUUID();

		final StreamingOutput stream = new StreamingOutput() {
			public void write(OutputStream os) throws IOException, WebApplicationException {
				final Writer writer = new BufferedWriter(new OutputStreamWriter(os));

				try {

					final Map<String, Object> root = new HashMap<String, Object>();

					// this section builds the base url for the microservice
					String apiURL = request.getRequestURL().toString().replace("openapi.yaml", "");

					// toString gives the template's own text rather than processed output, so the
					// common section is put into the main template as raw text.
					final String commonOpenapi = common_template.toString();
					root.put("apiURL", apiURL);
					root.put("commonOpenapi", commonOpenapi);
					root.put("uuid", uuid);
					if (frontend_template != null) {
						final String frontendOpenapi = frontend_template.toString();
						root.put("frontendOpenapi", frontendOpenapi);
					}
					template.process(root, writer);
				}
				catch (TemplateException e) {
					throw new Error(e);
				}
			}
		};

		// The stream's write runs later, when the body is written after this method returns, so it
		// reads only the final locals captured above.
		return Response.ok(stream).build();
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public Template getCommonTemplate() {
		return common_template;
	}

	public void setCommonTemplate(Template common_template) {
		this.common_template = common_template;
	}

	public Template getFrontendTemplate() {
		return frontend_template;
	}

	public void setFrontendTemplate(Template frontend_template) {
		this.frontend_template = frontend_template;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	private String getUUID() {
		return uuid;
	}

	private void setUUID(String uuid) {
		this.uuid = uuid;
	}

}
