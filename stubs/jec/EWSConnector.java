/* Stand-in for the EWS Java connector's jec.EWSConnector, written for this project from its callers (util/exchange/ews). No Exchange server can be had here: this connector keeps the mailbox in a folder of .eml files. */
package jec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailShallowDTO;

/**
 * Connector to a mailbox kept on disk, in place of an Exchange server:
 * <ul>
 * <li>The folder named by the system property <code>jec.mailbox.dir</code> holds one folder per
 * mailbox, named after the mailbox (the part before "@", as the code passes it), or after the user
 * name when no mailbox is given.</li>
 * <li>Each folder inside a mailbox is a mail folder (Inbox, Deleted Items, ...); folders nest.
 * A mailbox that does not exist yet is created with an empty Inbox.</li>
 * <li>Each <code>.eml</code> file (RFC 822) in a mail folder is an e-mail. Ids are paths relative to
 * the mailbox; the change key follows the file's time and size.</li>
 * <li>"MoveToDeletedItems" moves the file into "Deleted Items"; other delete types, or deleting
 * from Deleted Items, remove it.</li>
 * </ul>
 * The password is not checked. The public helpers below the interface methods are shared with the
 * CDO stand-in (org.jxchange.client.cdo121), which reads the same mailboxes.
 */
public class EWSConnector implements EWSConnectorInterface {

	/** System property naming the folder that holds the mailboxes. */
	public static final String MAILBOX_DIR_PROPERTY = "jec.mailbox.dir";
	public static final String INBOX = "Inbox";
	public static final String DELETED_ITEMS = "Deleted Items";
	private static final String MESSAGE_SUFFIX = ".eml";

	private final String _exchangeServer;
	private final String _userName;
	private final String _exchangePrefix;
	private final boolean _useSsl;
	private final String _mailboxName;
	private String _currentFolderId;

	public EWSConnector(String exchangeServer, String domainAndUserName, String password, String exchangePrefix, boolean useSsl, String mailboxName) {
		_exchangeServer = exchangeServer;
		String user = (domainAndUserName == null) ? "" : domainAndUserName;
		String[] parts = user.split("[/\\\\]");
		_userName = parts[parts.length - 1];
		_exchangePrefix = exchangePrefix;
		_useSsl = useSsl;
		_mailboxName = mailboxName;
	}

	/**
	 * The stand-in does no authentication, so the NTLM choice and the domain are not used.
	 */
	public void setUseNTLMAuthentication(boolean useNTLMAuthentication) {
	}

	public void setDomain(String domain) {
	}

	/**
	 * The server name, prefix and SSL flag given to the constructor are used only to build this
	 * text for error messages and toString; no connection is made to that address, unlike the real
	 * connector, which sends its requests to the server named there.
	 */
	private String _serviceUrl() {
		return (_useSsl ? "https://" : "http://") + _exchangeServer + "/" + (_exchangePrefix == null ? "" : _exchangePrefix);
	}

	/**
	 * The mailbox folder, created with an Inbox when missing.
	 */
	public File mailboxRoot() throws ExchangeGeneralException {
		String dir = System.getProperty(MAILBOX_DIR_PROPERTY);
		if (dir == null || dir.trim().length() == 0) {
			throw new ExchangeGeneralException("Can't connect to: " + _serviceUrl() + " (no mailbox folder: the system property " + MAILBOX_DIR_PROPERTY
					+ " is not set)");
		}
		String name = (_mailboxName != null && _mailboxName.trim().length() > 0) ? _mailboxName.trim() : _userName;
		if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			throw new ExchangeGeneralException("Status: 404");
		}
		File root = new File(dir, name);
		if (!root.isDirectory()) {
			File inbox = new File(root, INBOX);
			if (!inbox.mkdirs() && !inbox.isDirectory()) {
				throw new ExchangeGeneralException("Can't connect to: " + _serviceUrl() + " (unable to create mailbox folder " + root + ")");
			}
		}
		return root;
	}

	/**
	 * The file of an id, checked to lie inside the mailbox.
	 */
	public File fileForId(String id) throws ExchangeGeneralException {
		if (id == null) {
			throw new ExchangeGeneralException("Status: 404");
		}
		File root = mailboxRoot();
		File file = new File(root, id);
		try {
			String rootPath = root.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
				throw new ExchangeGeneralException("Status: 403");
			}
			return file;
		} catch (IOException e) {
			throw new ExchangeGeneralException("Status: 404", e);
		}
	}

	public String idForFile(File root, File file) throws ExchangeGeneralException {
		try {
			String rootPath = root.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
		} catch (IOException e) {
			throw new ExchangeGeneralException("Unable to read mailbox: " + e, e);
		}
	}

	private static File[] _sorted(File[] files, Comparator<File> comparator) {
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, comparator);
		return files;
	}

	private static final Comparator<File> BY_NAME = new Comparator<File>() {
		public int compare(File a, File b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private static final Comparator<File> OLDEST_FIRST = new Comparator<File>() {
		public int compare(File a, File b) {
			int c = Long.compare(a.lastModified(), b.lastModified());
			return (c != 0) ? c : a.getName().compareTo(b.getName());
		}
	};

	private void _addFolders(File root, File parent, boolean recursive, ArrayList<EWSFolderDTO> folders) throws ExchangeGeneralException {
		for (File dir : _sorted(parent.listFiles(File::isDirectory), BY_NAME)) {
			if (dir.getName().startsWith(".")) {
				continue;
			}
			folders.add(new EWSFolderDTO(idForFile(root, dir), dir.getName()));
			if (recursive) {
				_addFolders(root, dir, true, folders);
			}
		}
	}

	public ArrayList<EWSFolderDTO> getAllFolders() throws ExchangeGeneralException {
		File root = mailboxRoot();
		ArrayList<EWSFolderDTO> folders = new ArrayList<EWSFolderDTO>();
		_addFolders(root, root, false, folders);
		return folders;
	}

	public ArrayList<EWSFolderDTO> getAllSubFoldersByParentFolderId(String parentFolderId, boolean recursive) throws ExchangeGeneralException {
		File parent = fileForId(parentFolderId);
		if (!parent.isDirectory()) {
			throw new ExchangeGeneralException("Status: 404");
		}
		ArrayList<EWSFolderDTO> folders = new ArrayList<EWSFolderDTO>();
		_addFolders(mailboxRoot(), parent, recursive, folders);
		return folders;
	}

	public void setFolder(String folderId) {
		_currentFolderId = folderId;
	}

	/**
	 * The .eml files of a folder, oldest first.
	 */
	public File[] messageFiles(File folder) {
		return _sorted(folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(MESSAGE_SUFFIX)), OLDEST_FIRST);
	}

	public ArrayList<ExchangeEmailShallowDTO> getEmailsShallow() throws ExchangeGeneralException {
		File folder = fileForId(_currentFolderId == null ? INBOX : _currentFolderId);
		if (!folder.isDirectory()) {
			throw new ExchangeGeneralException("Status: 404");
		}
		File root = mailboxRoot();
		ArrayList<ExchangeEmailShallowDTO> emails = new ArrayList<ExchangeEmailShallowDTO>();
		for (File file : messageFiles(folder)) {
			String subject;
			try {
				subject = readMessage(file).getSubject();
			} catch (Exception e) {
				subject = null;
			}
			emails.add(new ExchangeEmailShallowDTO(idForFile(root, file), subject));
		}
		return emails;
	}

	/**
	 * Parses an .eml file.
	 */
	public static MimeMessage readMessage(File file) throws ExchangeGeneralException {
		try (InputStream in = new FileInputStream(file)) {
			return new MimeMessage(Session.getInstance(new Properties()), in);
		} catch (IOException | MessagingException e) {
			throw new ExchangeGeneralException("Unable to read message " + file.getName() + ": " + e, e);
		}
	}

	public MimeMessage messageForId(String id) throws ExchangeGeneralException {
		File file = fileForId(id);
		if (!file.isFile()) {
			throw new ExchangeGeneralException("Status: 404");
		}
		return readMessage(file);
	}

	public static String changeKeyForFile(File file) {
		return Long.toHexString(file.lastModified()) + "-" + Long.toHexString(file.length());
	}

	/**
	 * The parts of a message that are attachments (a file name or an "attachment" disposition), in
	 * order, looking into nested multiparts.
	 */
	public static List<Part> attachmentParts(Part part) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<Part>();
		_collectAttachments(part, parts, true);
		return parts;
	}

	private static void _collectAttachments(Part part, List<Part> parts, boolean isTop) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				_collectAttachments(mp.getBodyPart(i), parts, false);
			}
		} else if (!isTop && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null || part.isMimeType("message/rfc822"))) {
			parts.add(part);
		}
	}

	/**
	 * The first text part of the given type that is no attachment, or null.
	 */
	public static String textBody(Part part, String mimeType) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				if (Part.ATTACHMENT.equalsIgnoreCase(bp.getDisposition()) || bp.getFileName() != null) {
					continue;
				}
				String text = textBody(bp, mimeType);
				if (text != null) {
					return text;
				}
			}
			return null;
		}
		if (part.isMimeType(mimeType)) {
			Object content = part.getContent();
			return (content instanceof String) ? (String) content : null;
		}
		return null;
	}

	public static byte[] contentBytes(Part part) throws MessagingException, IOException {
		if (part.isMimeType("message/rfc822") && part.getContent() instanceof Message) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((Message) part.getContent()).writeTo(out);
			return out.toByteArray();
		}
		try (InputStream in = part.getInputStream()) {
			return in.readAllBytes();
		}
	}

	public static String attachmentName(Part part, int index) throws MessagingException {
		String name = part.getFileName();
		if (name == null || name.length() == 0) {
			name = part.isMimeType("message/rfc822") ? "message" + (index + 1) + ".eml" : "attachment" + (index + 1);
		}
		return name;
	}

	private static EmailAddressDTO _addressDto(Address address) {
		if (address instanceof InternetAddress) {
			InternetAddress ia = (InternetAddress) address;
			return new EmailAddressDTO(ia.getPersonal(), ia.getAddress());
		}
		return new EmailAddressDTO(null, address.toString());
	}

	private static EmailAddressDTO[] _addressDtos(Address[] addresses) {
		if (addresses == null) {
			return null;
		}
		EmailAddressDTO[] dtos = new EmailAddressDTO[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			dtos[i] = _addressDto(addresses[i]);
		}
		return dtos;
	}

	public EWSEmailDTO getFullEmail(String emailId) throws ExchangeGeneralException {
		File file = fileForId(emailId);
		MimeMessage message = messageForId(emailId);
		try {
			EWSEmailDTO dto = new EWSEmailDTO();
			dto.setId(emailId);
			dto.setChangeKey(changeKeyForFile(file));
			dto.setSubject(message.getSubject());
			Address[] from = message.getFrom();
			dto.setFrom((from == null || from.length == 0) ? null : _addressDto(from[0]));
			dto.setTo(_addressDtos(message.getRecipients(Message.RecipientType.TO)));
			dto.setCc(_addressDtos(message.getRecipients(Message.RecipientType.CC)));
			dto.setBcc(_addressDtos(message.getRecipients(Message.RecipientType.BCC)));
			String text = textBody(message, "text/plain");
			if (text != null) {
				dto.setBody(text);
				dto.setHtmlBody(false);
			} else {
				String html = textBody(message, "text/html");
				dto.setBody(html == null ? "" : html);
				dto.setHtmlBody(html != null);
			}
			List<Part> parts = attachmentParts(message);
			AttachmentInfoDTO[] infos = new AttachmentInfoDTO[parts.size()];
			for (int i = 0; i < parts.size(); i++) {
				// Attachment ids are built here from the e-mail id, a '#' and the part's position
				// in attachmentParts, and getFullAttachment splits them at the last '#'. A real
				// connector instead receives attachment ids from the server as opaque strings.
				infos[i] = new AttachmentInfoDTO(emailId + "#" + i, attachmentName(parts.get(i), i));
			}
			dto.setAttachments(infos);
			return dto;
		} catch (IOException | MessagingException e) {
			throw new ExchangeGeneralException("Unable to read message " + emailId + ": " + e, e);
		}
	}

	public AttachmentDTO getFullAttachment(String attachmentId) throws ExchangeGeneralException {
		int hash = (attachmentId == null) ? -1 : attachmentId.lastIndexOf('#');
		if (hash < 0) {
			throw new ExchangeGeneralException("Status: 404");
		}
		int index;
		try {
			index = Integer.parseInt(attachmentId.substring(hash + 1));
		} catch (NumberFormatException e) {
			throw new ExchangeGeneralException("Status: 404");
		}
		MimeMessage message = messageForId(attachmentId.substring(0, hash));
		try {
			List<Part> parts = attachmentParts(message);
			if (index < 0 || index >= parts.size()) {
				return null;
			}
			Part part = parts.get(index);
			String name = attachmentName(part, index);
			String contentType;
			try {
				ContentType ct = new ContentType(part.getContentType());
				contentType = ct.getBaseType();
			} catch (Exception e) {
				contentType = "application/octet-stream";
			}
			return new AttachmentDTO(name, contentType, contentBytes(part));
		} catch (IOException | MessagingException e) {
			throw new ExchangeGeneralException("Unable to read attachment " + attachmentId + ": " + e, e);
		}
	}

	public void deleteItem(String itemId, String changeKey, String deleteType) throws ExchangeGeneralException {
		File file = fileForId(itemId);
		if (!file.isFile()) {
			throw new ExchangeGeneralException("Status: 404");
		}
		if (changeKey != null && !changeKey.equals(changeKeyForFile(file))) {
			throw new ExchangeGeneralException("The change key passed in the request does not match the current change key for the item.");
		}
		File root = mailboxRoot();
		File deletedItems = new File(root, DELETED_ITEMS);
		try {
			boolean inDeletedItems = file.getParentFile().getCanonicalFile().equals(deletedItems.getCanonicalFile());
			if ("MoveToDeletedItems".equalsIgnoreCase(deleteType) && !inDeletedItems) {
				if (!deletedItems.isDirectory() && !deletedItems.mkdirs()) {
					throw new ExchangeGeneralException("Unable to create folder " + DELETED_ITEMS);
				}
				File target = new File(deletedItems, file.getName());
				for (int n = 1; target.exists(); n++) {
					String base = file.getName().substring(0, file.getName().length() - MESSAGE_SUFFIX.length());
					target = new File(deletedItems, base + "-" + n + MESSAGE_SUFFIX);
				}
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} else {
				Files.delete(file.toPath());
			}
		} catch (IOException e) {
			throw new ExchangeGeneralException("Unable to delete " + itemId + ": " + e, e);
		}
	}

	@Override
	public String toString() {
		return "EWSConnector[" + _serviceUrl() + ", mailbox " + _mailboxName + ", user " + _userName + "]";
	}
}
