package stubs;

import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.microsoft.MicrosoftTranslatorProvider;
import com.e1c.langtool.microsoft.internal.ExecutableExtensionFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Example that does the host's part, what the Language Tool and Eclipse do and no more: starts an OSGi
 * framework with the bundles of the class path, creates the provider as the extension registry does
 * and runs one command: {@code translate FROM TO TEXT...}, {@code codes} or {@code languages LOCALE}.
 */
@SuppressWarnings("nls")
public final class LanguageToolHost {

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework();
		int status = 0;
		try {
			run(createProvider(), args);
		} catch (TranslationServiceException | ServiceUnavailableException e) {
			System.err.println(e.getMessage());
			status = 1;
		} finally {
			framework.stop();
			framework.waitForStop(10_000);
		}
		System.exit(status);
	}

	/**
	 * @return a started framework, which has started the plug-in
	 */
	public static Framework startFramework() throws Exception {
		Framework framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/osgi",
				"osgi.instance.area", "target/workspace", Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		return framework;
	}

	/**
	 * @return the provider, created as the extension registry creates it
	 */
	public static IExternalTranslationProvider createProvider() throws Exception {
		ExecutableExtensionFactory factory = new ExecutableExtensionFactory();
		// The extension registry passes the extension's configuration element and the text after
		// ':' in the class attribute. Here the element is null.
		factory.setInitializationData(null, "class", MicrosoftTranslatorProvider.class.getName());
		return (IExternalTranslationProvider) factory.create();
	}

	private static void run(IExternalTranslationProvider provider, String[] args) {
		switch (args[0]) {
		case "translate":
			List<String> texts = Arrays.asList(args).subList(3, args.length);
			if (texts.size() == 1) {
				provider.translate(texts.get(0), args[1], args[2]).forEach(System.out::println);
			} else {
				Map<String, List<String>> translations = provider.translate(texts, args[1], args[2]);
				texts.forEach(text -> System.out.println(text + " => " + translations.get(text)));
			}
			break;
		case "codes":
			System.out.println(provider.getLanguageCodes());
			break;
		case "languages":
			provider.getLanguages(args[1]).forEach((code, name) -> System.out.println(code + " = " + name));
			break;
		default:
			throw new IllegalArgumentException("Unknown command: " + args[0]);
		}
	}

}
