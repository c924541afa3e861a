/*
 * Starts the Spring Boot web application, scanning com.quatafen.ecloud for components and servlet
 * annotations, and writes a PID file when it starts.
 */
package com.quatafen.ecloud.vm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ServletComponentScan("com.quatafen.ecloud")
@ComponentScan(value={"com.quatafen.ecloud"})
public class QVMWebApplication {
    public static void main(String[] args) throws Exception {
        // Set before run so the embedded Tomcat accepts %2F-encoded slashes in request paths.
        System.setProperty("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");

        SpringApplication sa = new SpringApplication(QVMWebApplication.class);
        // The PID file path is built from the start.home system property; if that is unset, the
        // concatenation yields a path starting with "null".
        sa.addListeners(new ApplicationListener[]{new ApplicationPidFileWriter(System.getProperty("start.home")+"/qvm/start_qvm_in_pid.pid")});
        sa.run(args);
    }

}
