package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filters documents based on xpath values.
 * 
 *         xpath:PATH_REGEX::xpath:PATH_REGEX
 * 
 *         The PATH_REGEX is search in the results of PATH. If any result
 *         matches REGEX, the document is passed. If more filter blocks are
 *         specified, one needs to have a match.
 * 
 *         Example:
 *         <ul>
 *         <li> The value of the //language element is should be exactly "eng" <br/>
 *         xpath://language_regex:^eng$</li>
 *         <li>The document does not have 'trans-graphic' element without attribute 'xlink:href'.
 *         <br/>
 *         xpath://trans-graphic[not(@xlink:href)]_regex:.</li>
 * 
 */
public class Filter extends Transformation {

	protected final static XPath xpath = Utils.XPathProvider.newXPath();
    /**
     * The first group is greedy, so a parameter splits at its last "_regex:". Parameters that do
     * not fit this form are skipped without error.
     */
    protected final static Pattern argsPattern = Pattern.compile("^xpath:(.*)_regex:(.*)$");
    private final List<FilterParameters> filters = new ArrayList<Filter.FilterParameters>();

    public Filter(String params) throws XPathExpressionException {
        super();
        List<String> paramsList = Arrays.asList(params.split(paramSeparator));
        for (String param : paramsList) {
            Matcher m = argsPattern.matcher(param);
            if (m.find()) {
                filters.add(new FilterParameters(xpath.compile(m.group(1)), Pattern.compile(m.group(2))));
            }
        }
    }

    /**
     * Filters are ORed: the document passes if any filter matches. With no valid filter
     * parameters, every document is dropped.
     */
    public List<Document> go(Document source) throws Exception {
        List<Document> result = new ArrayList<Document>(1);
        for (FilterParameters filter : filters) {
            if (filter.matches(source)) {
                result.add(source);
                break;
            }
        }
        return result;
    }

	/**
	 * Value is matched out if any value returns true.
	 */
	private class FilterParameters
	{
		
		private final XPathExpression xpath;
		private final Pattern pattern;
		
		public FilterParameters(XPathExpression xpath, Pattern pattern) {
			super();
			this.xpath = xpath;
			this.pattern = pattern;
		}

		public boolean matches (Document d) throws XPathExpressionException {
			// The expression must yield a node-set; each node's text content is tested. find()
			// accepts a partial match, so use ^ and $ for an exact value. An empty node-set never
			// matches.
			List<Node> results = Utils.nodeListToList((NodeList) xpath.evaluate(d, XPathConstants.NODESET));
			for (Node node : results)
			{
				if (pattern.matcher(node.getTextContent()).find())
					return true;
			}
			return false;
		}
	}
}
