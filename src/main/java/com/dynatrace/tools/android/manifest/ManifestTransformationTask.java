/*
 * A Gradle task that parses the input manifest into a namespace-aware DOM. For each required
 * permission, it looks through the existing uses-permission elements by their android:name
 * attribute and inserts any that are missing ahead of the first application element. It then
 * writes the whole document as UTF-8 to the output file. Any failure during parsing, editing or
 * writing is rethrown as a GradleException that names the input file.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rewrites the merged manifest of an application variant so that it holds the permissions the
 * agent needs to send its monitoring data. Permissions already there are not added again, and the
 * rest of the manifest stays as it was.
 */
public abstract class ManifestTransformationTask extends DefaultTask {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String USES_PERMISSION = "uses-permission";
    /**
     * The list order is the insertion order. Each missing entry goes directly before application,
     * so INTERNET ends up above ACCESS_NETWORK_STATE.
     */
    private static final List<String> PERMISSIONS = Arrays.asList(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE");

    @InputFile
    @PathSensitive(PathSensitivity.NONE)
    public abstract RegularFileProperty getInputManifest();

    @OutputFile
    public abstract RegularFileProperty getInstrumentedManifest();

    @TaskAction
    public void transformManifest() {
        File input = getInputManifest().get().getAsFile();
        File output = getInstrumentedManifest().get().getAsFile();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // lookupPrefix and getAttributeNS rely on namespace information, which only a
            // namespace-aware parser records.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(input);
            Element manifest = document.getDocumentElement();

            // The merged manifest binds the android namespace on its root element.
            String prefix = manifest.lookupPrefix(ANDROID_NAMESPACE);
            // If there is no application element, item(0) yields null. insertBefore then appends
            // the new elements at the end of the manifest root.
            Node application = manifest.getElementsByTagName("application").item(0);
            for (String permission : PERMISSIONS) {
                // The check runs against the live document on each pass, so a permission added
                // earlier in this loop would also be seen.
                if (!hasPermission(manifest, permission)) {
                    Element element = document.createElement(USES_PERMISSION);
                    element.setAttributeNS(ANDROID_NAMESPACE,
                            (prefix == null ? "android" : prefix) + ":name", permission);
                    manifest.insertBefore(element, application);
                }
            }

            javax.xml.transform.Transformer transformer =
                    TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (Exception e) {
            // The broad catch also covers parser configuration, XML syntax and I/O errors, keeping
            // the original exception as the cause.
            throw new GradleException("Unable to instrument the manifest file " + input, e);
        }
    }

    private static boolean hasPermission(Element manifest, String permission) {
        // getElementsByTagName searches all descendants, not only direct children of manifest, so
        // a matching entry nested deeper also counts as present.
        NodeList permissions = manifest.getElementsByTagName(USES_PERMISSION);
        for (int i = 0; i < permissions.getLength(); i++) {
            Element element = (Element) permissions.item(i);
            // Compares by namespace URI and local name, so the check doesn't depend on which
            // prefix the file uses. An element without the attribute never matches.
            if (permission.equals(element.getAttributeNS(ANDROID_NAMESPACE, "name"))) {
                return true;
            }
        }
        return false;
    }
}
