/*
 * Stand-in: the apps' chat server (not in this tree). An embedded Apache Vysper XMPP server on loopback,
 * domain "askdr", signing in the backend stand-in's accounts (user = doctor id / patient user id,
 * password = the MD5 the app sends), over TLS (STARTTLS) with a self-signed key made on first start. Added here
 * what Vysper lacks and the apps expect: the server receipt <received-extension> for each message a client sends,
 * stanzas handled and relayed in the order they came, and connections that decode and encode in turn.
 */
package xmpp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.charset.CharsetUtil;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: ChatServer <br>
 * Function: 聊天服务器替身：Vysper，账号与密码（MD5）取自后台替身，收到客户端的消息后给发送者回执. <br>
 */
public class ChatServer {
	private static final Logger logger = LoggerFactory.getLogger(ChatServer.class);

	public static final String DOMAIN = "askdr";
	public static final String RECEIPT_NAMESPACE = "jabber:fenrinor:received";
	private static final String KEY_PASSWORD = "stand-in";

	/** the MD5 password of an account, null if there is none */
	public interface Accounts {
		String md5Password(String userId);
	}

	private final XMPPServer server = new XMPPServer(DOMAIN);
	private final OfflineStorage offlineStorage = new OfflineStorage();

	public ChatServer(final Accounts accounts) {
		OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
		registry.add(new MemoryRosterManager());
		registry.add(offlineStorage);
		registry.add(new BackendAuthorization(accounts));
		server.setStorageProviderRegistry(registry);
	}

	/** port of the askdr.xmpp.port setting (default 5222) */
	public static int configuredPort() {
		return Integer.parseInt(System.getProperty("askdr.xmpp.port", "5222"));
	}

	public void start(int port) throws Exception {
		// a key and self-signed certificate for the domain, in the key store that the trust store setting names
		File keyStore = new File(System.getProperty("javax.net.ssl.trustStore", "target/chat-stand-in.jks"));
		if (!keyStore.exists()) {
			keyStore.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", DOMAIN,
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + DOMAIN, "-ext", "SAN=dns:" + DOMAIN,
					"-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStore);
			}
		}
		server.setTLSCertificateInfo(keyStore, KEY_PASSWORD);
		server.addEndpoint(new LoopbackEndpoint(port));
		server.start();
		// Vysper handles and relays stanzas on pools of threads, where one sender's messages may overtake each
		// other; XMPP keeps them in order (RFC 6120, 10.1): here each connection's stanzas are handled in turn
		// on the endpoint's ordered pool, past the processor's queue, and relayed on one thread
		DefaultServerRuntimeContext runtime = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
		offlineStorage.context = runtime;
		field(DefaultServerRuntimeContext.class, "stanzaProcessor").set(runtime,
				field(QueuedStanzaProcessor.class, "stanzaProcessor").get(runtime.getStanzaProcessor()));
		field(DeliveringInternalInboundStanzaRelay.class, "executor").set(
				field(StanzaRelayBroker.class, "internalRelay").get(runtime.getStanzaRelay()), Executors.newSingleThreadExecutor());
		logger.info("chat server stand-in listening on 127.0.0.1:" + port);
	}

	public void stop() {
		server.stop();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Vysper's store of messages for users without a session. The relay finds no session and then stores a message,
	 * while a sign-in binds a session and then takes the stored messages, on other threads: a message stored just
	 * after that would wait for the next sign-in. Here storing and taking go in turn, and a message whose user has a
	 * session by then is relayed to it.
	 */
	static class OfflineStorage extends MemoryOfflineStorageProvider {
		volatile ServerRuntimeContext context;

		@Override
		protected synchronized void storeStanza(Stanza stanza) {
			Entity to = stanza.getTo().getBareJID();
			if (context != null && !context.getResourceRegistry().getHighestPrioSessions(to, 0).isEmpty()) {
				try {
					context.getStanzaRelay().relay(to, stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
					return;
				} catch (DeliveryException e) {
					logger.warn("relaying a message to " + to + " failed, it is stored: " + e);
				}
			}
			super.storeStanza(stanza);
		}

		@Override
		public synchronized Collection<Stanza> getStanzasForBareJID(String bareJID) {
			return super.getStanzasForBareJID(bareJID);
		}
	}

	/** accounts and passwords of the backend stand-in */
	static class BackendAuthorization implements UserAuthorization, AccountManagement {
		private final Accounts accounts;

		BackendAuthorization(Accounts accounts) {
			this.accounts = accounts;
		}

		public boolean verifyCredentials(Entity jid, String password, Object credentials) {
			String md5 = accounts.md5Password(jid.getNode());
			return md5 != null && md5.equalsIgnoreCase(password);
		}

		public boolean verifyCredentials(String username, String password, Object credentials) {
			return verifyCredentials(org.apache.vysper.xmpp.addressing.EntityImpl.parseUnchecked(username), password, credentials);
		}

		public void addUser(Entity jid, String password) {
			throw new UnsupportedOperationException("accounts are made by the backend");
		}

		public void changePassword(Entity jid, String password) {
			throw new UnsupportedOperationException("passwords are changed by the backend");
		}

		public boolean verifyAccountExists(Entity jid) {
			return accounts.md5Password(jid.getNode()) != null;
		}
	}

	/**
	 * TCP on loopback like Vysper's TCPEndpoint, sending the server receipt for each message a signed-in client
	 * sends.
	 */
	static class LoopbackEndpoint implements Endpoint {
		private final int port;
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		LoopbackEndpoint(int port) {
			this.port = port;
		}

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			// Vysper's codec shares one UTF-8 decoder and one encoder (CharsetUtil) among all connections, and
			// neither may be used by two threads at once: connections decode and encode in turn
			acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()) {
				@Override
				public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
					synchronized (CharsetUtil.class) {
						super.messageReceived(next, session, message);
					}
				}

				@Override
				public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
					synchronized (CharsetUtil.class) {
						super.filterWrite(next, session, request);
					}
				}
			});
			acceptor.getFilterChain().addLast("receipts", new IoFilterAdapter() {
				@Override
				public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
					SessionStateHolder state = (SessionStateHolder) session.getAttribute("vysperSessionStateHolder");
					next.messageReceived(session, message);
					if (!(message instanceof Stanza)) {
						return; // the TLS filter's notices
					}
					Stanza stanza = (Stanza) message;
					if (state != null && state.getState() == SessionState.AUTHENTICATED && "message".equals(stanza.getName())
							&& stanza.getAttributeValue("id") != null) {
						session.write(new StanzaWriteInfo(new StanzaBuilder("message").addAttribute("from", DOMAIN)
								.startInnerElement("received-extension", RECEIPT_NAMESPACE)
								.startInnerElement("id", RECEIPT_NAMESPACE).addText(stanza.getAttributeValue("id")).endInnerElement()
								.startInnerElement("type", RECEIPT_NAMESPACE).addText("received").endInnerElement()
								.endInnerElement().build(), false));
					}
				}

				@Override
				public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
					// after SASL success Vysper may mark the stream as reopened only after the new stream is
					// answered; the next stanza would then go out as a stream opener (prolog, not closed)
					if (request.getMessage() instanceof StanzaWriteInfo) {
						StanzaWriteInfo info = (StanzaWriteInfo) request.getMessage();
						if (info.isWriteProlog() && !"stream".equals(info.getStanza().getName())) {
							request = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), false), request.getFuture(),
									request.getDestination());
						}
					}
					next.filterWrite(session, request);
				}
			});
			acceptor.getFilterChain().addLast("inOrder", new ExecutorFilter(new OrderedThreadPoolExecutor()));
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}

		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
