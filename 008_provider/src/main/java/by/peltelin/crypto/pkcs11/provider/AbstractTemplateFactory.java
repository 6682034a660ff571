package by.peltelin.crypto.pkcs11.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Template factory filled by its subclass's constructor through createKeyTemplate.
 */
public abstract class AbstractTemplateFactory implements TemplateFactory {

	private final Map<String, TemplateBuilder> templates = new HashMap<String, TemplateBuilder>();

	private static String key(Operation operation, long objectClass, int keyType) {
		return operation + "/" + objectClass + "/" + keyType;
	}

	/**
	 * Registers the attributes for the operation, object class and key type. The builder is
	 * copied, so one builder may be registered for several key types and changed afterwards.
	 */
	protected void createKeyTemplate(Operation operation, long objectClass, int keyType, TemplateBuilder template) {
		templates.put(key(operation, objectClass, keyType), new TemplateBuilder().append(template));
	}

	public void getAttributes(Operation operation, long objectClass, int keyType, TemplateBuilder template) {
		template.append(templates.get(key(operation, objectClass, keyType)));
	}
}
