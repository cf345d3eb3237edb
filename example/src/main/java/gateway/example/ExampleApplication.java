/*
 * Mounts the application's JAX-RS resources, including the events endpoint, under the api path.
 */
package gateway.example;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("api")
public class ExampleApplication extends Application {
}
