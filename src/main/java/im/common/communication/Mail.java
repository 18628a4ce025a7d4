/*
 * Sends email through a fluent builder whose step interfaces fix the call order: an optional
 * sender, then the recipients, an optional subject, the body, and finally sendPlain or sendHtml.
 * Each send goes to whichever handler is on top of a static immutable stack. The bottom of that
 * stack is RealMail, which delivers over SMTP with JavaMail. trap() pushes a MailTrap that records
 * messages in memory instead, and releaseTrap pops it again. A single static lock guards every
 * read and swap of the stack, but the chosen handler runs outside that lock.
 */
package im.common.communication;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.immutable.ImmutableStack;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.threading.Wait;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Ignore;
import org.junit.Test;

public class Mail {

	public static interface MailBuilderTo {
		MailBuilderSubjectOrBody to(String recipient);
	}

	/**
	 * Extends MailBuilderBody, so a caller can skip subject and go straight to body.
	 */
	public static interface MailBuilderSubjectOrBody extends MailBuilderBody {
		MailBuilderBody subject(String subject);
	}

	/**
	 * Lets a sender be set first; because it extends MailBuilderTo, from can also be skipped.
	 */
	public static interface MailBuilderFromOrTo extends MailBuilderTo {
		MailBuilderTo from(String sender);
	}

	public static interface MailBuilderBody {
		public MailBuilderSender body(String body);
	}

	public static interface MailBuilderSender {
		public void sendPlain();

		public void sendHtml();
	}

	/**
	 * One object implements every step and returns itself from each setter, so the interfaces only
	 * limit which call the compiler allows next.
	 */
	private static class MailBuilder implements MailBuilderFromOrTo, MailBuilderSubjectOrBody, MailBuilderSender {

		String _body;

		/**
		 * Default sender built from the application name with spaces removed, so "My App" becomes
		 * "MyApp" before the domain.
		 */
		String _from = Habitat.applicationName().replace(" ", "") + "@company.example";

		String _subject;

		/**
		 * Default recipient; the public from() and to() chains always replace it, since from()
		 * returns MailBuilderTo, whose only method is to.
		 */
		String _to = "error@company.example";

		public MailBuilder() {
			_subject = "";
			_body = "";
		}

		@Override
		public MailBuilderSender body(String body) {
			_body = body;
			return this;
		}

		@Override
		public MailBuilderTo from(String sender) {
			_from = sender;
			return this;
		}

		/**
		 * Hands off to the static sendMail, so the handler is chosen at send time, not when the
		 * builder was created.
		 */
		private void send(boolean isHtml) {
			sendMail(_from, _to, _subject, _body, isHtml);
		}

		@Override
		public void sendHtml() {
			send(true);
		}

		@Override
		public void sendPlain() {
			send(false);
		}

		@Override
		public MailBuilderBody subject(String subject) {
			_subject = subject;
			return this;
		}

		@Override
		public MailBuilderSubjectOrBody to(String recipient) {
			_to = recipient;
			return this;
		}
	}

	/**
	 * The target string may hold several addresses; RealMail splits it on commas and semicolons.
	 */
	public static interface MailHandler {

		void send(String sender, String target, String subject, String body, boolean isHtml);

	}

	/**
	 * Handler that keeps messages in memory; every access synchronizes on the list so a test
	 * thread can read while other threads send.
	 */
	public static class MailTrap implements MailHandler {

		/**
		 * The isHtml flag is not recorded, so a trapped message cannot tell plain from HTML.
		 */
		public static class TrappedMessage {
			public TrappedMessage(String sender, String target, String subject, String body) {
				this.target = target;
				this.sender = sender;
				this.subject = subject;
				this.body = body;
			}

			/** Body of message */
			public final String body;

			/** Sending address */
			public final String sender;

			/** Subject */
			public final String subject;

			/** Target email address */
			public final String target;
		}

		private final List<TrappedMessage> _messages = new ArrayList<TrappedMessage>();

		public int count() {
			synchronized (_messages) {
				return _messages.size();
			}
		}

		public TrappedMessage first() {
			synchronized (_messages) {
				// An empty list makes get(0) throw IndexOutOfBoundsException, so first() must only
				// be called after at least one send.
				return Ensure.notNull(_messages.get(0));
			}
		}

		/**
		 * Pops this trap off the handler stack; release throws if a newer trap is still on top.
		 */
		public void releaseTrap() {
			release(this);
		}

		@Override
		public void send(String sender, String target, String subject, String body, boolean isHtml) {
			synchronized (_messages) {
				_messages.add(new TrappedMessage(sender, target, subject, body));
			}
		}

		/**
		 * Polls through Wait.forTrue until the count is exactly desiredCount; once more messages
		 * than that have arrived, the condition no longer holds.
		 */
		public void waitFor(final int desiredCount) {
			Wait.forTrue(new Functions.Func<Boolean>() {
				@Override
				public Boolean run() {
					return count() == desiredCount;
				}
			});
		}
	}

	private static class RealMail implements MailHandler {

		/**
		 * Turns the checked AddressException into a ProgramError so the function can be used
		 * inside select.
		 */
		private static final Functions.Func1<String, Address> toAddress = new Functions.Func1<String, Address>() {
			@Override
			public Address apply(String target) {
				try {
					return new InternetAddress(target);
				} catch (AddressException theException) {
					throw ProgramError.insteadOf(theException);
				}
			}
		};

		@Override
		public void send(String sender, String target, String subject, String body, boolean isHtml) {
			try {

				LinqList<Address> addressList = StringEx.splitRegex(Ensure.notNull(target.trim()), "\\s*[,;]\\s*").select(toAddress);

				if (addressList.isEmpty()) {
					throw ProgramError.withMessage("The email target list is empty");
				}

				// Create a mail session
				Session mailSession = sessionGodaddy();

				// Construct the message
				Message simpleMessage = new MimeMessage(mailSession);
				// The sender goes through InternetAddress too, so a malformed sender throws here
				// and ends in the catch below.
				simpleMessage.setFrom(new InternetAddress(sender));
				simpleMessage.setRecipients(Message.RecipientType.TO, addressList.toArray(Address.class));
				simpleMessage.setSubject(subject);

				// Set the content and its type
				String type = isHtml ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				simpleMessage.setContent(body, type);

				// Send the message
				Transport.send(simpleMessage);

			} catch (Exception theException) {
				// Every failure, whether in parsing, session setup or transport, is logged and
				// then rethrown as a ProgramError.
				Log.error(theException, "Error sending mail");
				throw ProgramError.insteadOf(theException);
			}
		}

		/**
		 * System properties mail.smtp.host and mail.smtp.port override the built-in host and port;
		 * STARTTLS and SMTP authentication are always on.
		 */
		private Session sessionGodaddy()
		{
			// Set the host smtp address
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtpout.asia.secureserver.net"));
			props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "80"));
			props.setProperty("mail.smtp.starttls.enable","true");
			props.setProperty("mail.smtp.auth", "true");

			Authenticator authenticator = simpleAuthenticator("mailout@company.example", "PASSWORD_PLACEHOLDER");

			// Create a new session with the authenticator
			return Ensure.notNull(Session.getInstance(props, authenticator));
		}

		/**
		 * Returns the same PasswordAuthentication instance for every request the session makes.
		 */
		private Authenticator simpleAuthenticator(final String user, final String password)
		{
			final PasswordAuthentication result = new PasswordAuthentication(user, password);

			return new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return result;
				}
			};
		}
	}

	public static class Tests extends TestBase {

		@Test
		public void fakeTest() {
		}

		@Test
		@Ignore
		public void testmail() {
			// A single string with two addresses separated by a semicolon exercises the split in
			// RealMail; no trap is pushed, so this test uses the real handler.
			to("person.one@company.example; person.two@company.example")
					.subject("a test of java mail api")
					.body("blah blah blah")
					.sendPlain();

			to("person.one@company.example")
					.subject("a test of java mail api")
					.body("<html><body><h1>OMG</h1></body></html>")
					.sendHtml();
		}
	}

	private static MailBuilder create() {
		return new MailBuilder();
	}

	public static MailBuilderTo from(String sender) {
		return create().from(sender);
	}

	private static Object _lockObject = new Object();

	/**
	 * Immutable, so push and pop build new stacks and only the field assignment needs the lock.
	 */
	private static ImmutableStack<MailHandler> _currentHandlers;

	static {
		_currentHandlers = ImmutableStack.<MailHandler> empty().push(new RealMail());
	}

	/**
	 * Only the topmost trap can be released, so nested traps must be released in the reverse order
	 * they were created.
	 */
	private static void release(MailTrap trap) {
		synchronized (_lockObject) {
			if (_currentHandlers.current() != trap) {
				throw ProgramError.withMessage("Attempt to release a trap out of order");
			}
			_currentHandlers = _currentHandlers.pop();
		}
	}

	private static void sendMail(String sender, String target, String subject, String body, boolean isHtml) {
		MailHandler handler;
		synchronized (_lockObject) {
			// The handler is read under the lock but called after it is released, so slow delivery
			// does not hold up trap() or release(); a trap pushed after this read does not see
			// this message.
			handler = _currentHandlers.current();
		}
		handler.send(sender, target, subject, body, isHtml);
	}

	public static MailBuilderSubjectOrBody to(String target) {
		return create().to(target);
	}

	public static MailTrap trap() {
		MailTrap newTrap;
		synchronized (_lockObject) {
			// The new trap becomes the current handler for every thread until it is released.
			_currentHandlers = _currentHandlers.push(newTrap = new MailTrap());
		}
		return newTrap;
	}
}
