/*
 * Parses XML from strings, files and readers into W3C DOM documents, runs XPath queries on them
 * and writes them back out. Every parse path ends in getDom(Reader, EntityResolver), which
 * configures the parser and, when no resolver is supplied, swaps in one that replaces each
 * external entity with empty input. Failures are logged and returned as null rather than thrown,
 * so callers must check results. XPath objects come one per call from a shared factory.
 */
package com.brarania.common.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Xml管理类，提供XML的一些常用方法
 * 
 */
public class XmlManager {
	private static Logger logger = LoggerFactory.getLogger(XmlManager.class);
	
	/**
	 * XPathFactory is not guaranteed thread-safe, so it is used only through the synchronized
	 * getXPath.
	 */
	private static XPathFactory xpathFact = XPathFactory.newInstance();
	/**
	 * 将字符数据转换成WEB方法使用的DOM
	 * 
	 * @param xmldata
	 *            xml格式的字符数据
	 * @return 转换成document(W3C文档)类后的对象
	 */
	public static Document createDomByString(String xmldata) {
		Document dom = null;
		try {
			// A null or blank string returns null without parsing, through getDom(String).
			dom = getDom(xmldata);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return null;
		}
		return (dom);
	}

	/**
	 * 将字符数据转换成WEB方法使用的DOM
	 * @param xmldata xml格式的字符数据
	 * @param entityresolver 自定义实体解析器，可使用为空，为空则使用默认解析器
	 * @return 转换成document(W3C文档)类后的对象
	 */
	public static Document createDomByString(String xmldata, EntityResolver entityresolver) {
		Document dom = null;
		try {
			// A null xmldata makes the StringReader constructor throw, and the catch turns that
			// into null.
			dom = getDom(new StringReader(xmldata), entityresolver);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return null;
		}
		return (dom);
	}

	/**
	 * 将文件数据转换成WEB方法使用的对象
	 * @param strFileName 文件的全文件名
	 * @param encoding    输入数据使用的编码
	 * @return 转换成document(W3C文档)类后的对象
	 */
	public static Document createDom(String strFileName, String encoding) {
		Document dom = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(strFileName);
			// The whole file is read into one buffer sized by available(), decoded with the given
			// encoding and parsed as a string, so an empty file gives null.
			byte[] bytebuf = new byte[fis.available()];
			fis.read(bytebuf);
			fis.close();
			dom = getDom(new String(bytebuf, encoding));
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return (null);
		}
		return (dom);
	}

	/**
	 * 将文件数据转换成WEB方法使用的对象
	 * @param strFileName 文件的全文件名
	 * @param encoding    输入数据使用的编码
	 * @param entityresolver 自定义实体解析器，可使用为空，为空则使用默认解析器
	 * @return 转换成document(W3C文档)类后的对象
	 */
	public static Document createDom(String strFileName, String encoding, EntityResolver entityresolver) {
		Document dom = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(strFileName);
			// Here the bytes are decoded while parsing; an unknown encoding name throws from
			// InputStreamReader and ends in null after the stream is closed.
			dom = getDom(new InputStreamReader(fis, encoding), entityresolver);
			fis.close();
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					logger.error(e.toString(), e);
				}
			}
			return null;
		}
		return (dom);
	}

	/**
	 * 将字符数据流转换成WEB方法使用的对象
	 * @param reader  输入流
	 * @return 转换成document(W3C文档)类后的对象
	 */
	public static Document createDom(Reader reader) {
		Document dom = null;
		try {
			dom = getDom(reader);
		} catch (Exception ex) {
			System.out.println(ex);
			return null;
		}
		return (dom);
	}

	
	/**
	 * 按给定的字符数据创建DOM
	 * @param reader xml格式的字符数据流
	 * @param entityresolver  实体对象解析器
	 * @return  返回创建的DOM
	 */
	public static final Document getDom(Reader reader, EntityResolver entityresolver) {
		Document document = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// Coalescing turns CDATA sections into text joined with neighboring text, so an
			// element holding text and CDATA has a single text child, which is what
			// querySingleValue reads.
			dbf.setCoalescing(true);
			// With namespaces on, an unprefixed XPath name test matches only elements in no
			// namespace; prefixed queries need the NamespaceContext overloads.
			dbf.setNamespaceAware(true);
			dbf.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			if (entityresolver != null) {
				db.setEntityResolver(entityresolver);
			} else {
				// 不加载外部实体
				db.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
			}
			document = db.parse(new InputSource(reader));
			
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			document = null;
		}
		return document;
	}

	/**
	 * 按给定的字符数据创建DOM
	 * @param reader xml格式的字符数据流
	 * @return 返回创建的DOM
	 */
	protected static final Document getDom(Reader reader) {
		Document document = null;
		
		try {
			// Passing null selects the empty-entity resolver above.
			document = getDom(reader, null);
			
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		
		return document;
	}

	protected static final Document getDom(String xmldata) {
		Document document = null;
		if (xmldata!=null && xmldata.trim().length()!=0)
		{
			try {
				document = getDom(new StringReader(xmldata));
			} catch (Exception ex) {
				logger.error(ex.toString(), ex);
			}
		}
		
		return document;
	}

	/**
	 * 在 DOM中查找指定XPATH的 所有 节点
	 * @param strXPath   XPATH字符串
	 * @param node        DOM节点
	 * @return  返回selectNodes的结果
	 */
	public static NodeList queryList(String strXPath, Node node, NamespaceContext namespace) {
		NodeList list = null;
		
		try {
			XPath xpath = getXPath();
			if (namespace!=null)
				xpath.setNamespaceContext(namespace);
			
			// getXPath gives a new XPath each call, so the namespace context set here affects only
			// this query; a bad expression or evaluation error gives null.
			list = (NodeList) xpath.evaluate(strXPath, node, XPathConstants.NODESET);
		} catch (Exception ex) {
			logger.error(ex.toString(),ex);
		}
		return list;
	}

	/**
	 * 在 DOM中查找指定XPATH的 所有 节点
	 * @param strXPath   XPATH字符串
	 * @param node        DOM节点
	 * @return  返回selectNodes的结果
	 */
	public static NodeList queryList(String strXPath, Node node) {
		return queryList(strXPath, node, null);
	}

	/**
	 * 在 DOM中查找指定XPATH的 单 个 节点
	 * @param xPath   XPATH字符串
	 * @param node    查找的节点
	 * @return  返回selectSingleNode的结果
	 */
	public static Node querySingle(String xPath, Node node, NamespaceContext namespace) {
		Node found = null;
		
		try {
			XPath xpath = getXPath();
			if (namespace!=null)
				xpath.setNamespaceContext(namespace);
			
			// NODE gives the first matching node in document order, or null when nothing matches.
			found = (Node)xpath.evaluate(xPath, node, XPathConstants.NODE);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		
		return found;
	}

	/**
	 * 在 DOM中查找指定XPATH的 单 个 节点
	 * @param xPath   XPATH字符串
	 * @param node    查找的节点
	 * @return  返回selectSingleNode的结果
	 */
	public static Node querySingle(String xPath, Node node) {
		return querySingle(xPath, node, null);
	}

	/**
	 * 查询 单 个 节点的文本值，如果为属性，则返回属性值
	 * @param xPath   XPATH字符串
	 * @param node    查询的节点
	 * @return  返回selectSingleNode的结果的值
	 */
	public static String querySingleValue(String xPath, Node node) {
		Node sinnode = querySingle(xPath, node);
		// Attributes give their own value; any other node gives its first child's value. Examples:
		// <a>x</a> gives x; <a><b/></a> gives null because an element's node value is null; <a/>
		// and a selected text node, which has no children, give null.
		return (sinnode!=null && sinnode.getNodeType()==Node.ATTRIBUTE_NODE)?sinnode.getNodeValue():
			   (sinnode!=null && sinnode.getFirstChild()!=null)?sinnode.getFirstChild().getNodeValue():null;
	}

	/**
	 * 获取Xpath对象
	 */
	private static synchronized XPath getXPath() {
		return xpathFact.newXPath();
	}
	
	public static String Serialize(Node srcNode) {
		String xmlString = null;
		try {
			DOMSource doms = new DOMSource(srcNode);
			StringWriter strW = new StringWriter();
			StreamResult result = new StreamResult(strW);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Output properties are read, edited and set back, so the declaration is left out and
			// the output is indented; any failure returns null.
			Properties properties = transformer.getOutputProperties();
			properties.setProperty("omit-xml-declaration","yes");
			properties.setProperty("method", "xml");
			properties.setProperty("indent", "yes");
			
			transformer.setOutputProperties(properties);
			transformer.transform(doms, result);
			xmlString = strW.toString();
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return xmlString;
	}
	

	/** 
	* 将文档写到一个xml文件(指定文件名) 
	* @param dom dom对象或节点元素 
	* @param fileName xml文档文件名 
	* @param encoding 编码 
	*/ 
	public static void writeDom(Document dom, String fileName, String encoding) {
		FileOutputStream fis = null;
		OutputStreamWriter osw = null;
		try {
			fis = new FileOutputStream(fileName);
			osw = new OutputStreamWriter(fis, encoding);
			DOMSource doms = new DOMSource(dom);
			StreamResult result = new StreamResult(osw);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			Properties properties = transformer.getOutputProperties();
			// The same encoding drives both the writer and the declared encoding, so the header
			// matches the bytes; an existing file is overwritten.
			properties.setProperty("encoding", encoding);
			properties.setProperty("method", "xml");
			properties.setProperty("indent", "yes");
			
			transformer.setOutputProperties(properties);
			transformer.transform(doms, result);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {
			try {
				// Closing the writer also closes the underlying stream, and closing an already
				// closed FileOutputStream again does not fail.
				if (osw != null) {
					osw.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
				logger.error(ex.toString(), ex);
			}
		}
	}
	
}
