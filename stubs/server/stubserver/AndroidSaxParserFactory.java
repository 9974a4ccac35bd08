package stubserver;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parsers report element local names, as the app's feed parsers
 * expect; the JDK's default factory does so only when namespace-aware. The build sets
 * javax.xml.parsers.SAXParserFactory to this class for the app's runs under Robolectric.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory _factory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		_factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return _factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		_factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return _factory.getFeature(name);
	}
}
