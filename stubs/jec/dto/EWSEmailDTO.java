/* Stand-in for the EWS Java connector's jec.dto.EWSEmailDTO, written for this project from its callers (util/exchange/ews). */
package jec.dto;

/**
 * A whole e-mail: id and change key, subject, addresses, body (HTML or plain text) and the list
 * of its attachments.
 */
public class EWSEmailDTO {

	private String _id;
	private String _changeKey;
	private String _subject;
	private String _body;
	private boolean _htmlBody;
	private EmailAddressDTO _from;
	private EmailAddressDTO[] _to;
	private EmailAddressDTO[] _cc;
	private EmailAddressDTO[] _bcc;
	private AttachmentInfoDTO[] _attachments;

	public EWSEmailDTO() {
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getChangeKey() {
		return _changeKey;
	}

	public void setChangeKey(String changeKey) {
		_changeKey = changeKey;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		_body = body;
	}

	public boolean isHtmlBody() {
		return _htmlBody;
	}

	public void setHtmlBody(boolean htmlBody) {
		_htmlBody = htmlBody;
	}

	public EmailAddressDTO getFrom() {
		return _from;
	}

	public void setFrom(EmailAddressDTO from) {
		_from = from;
	}

	public EmailAddressDTO[] getTo() {
		return _to;
	}

	public void setTo(EmailAddressDTO[] to) {
		_to = to;
	}

	public EmailAddressDTO[] getCc() {
		return _cc;
	}

	public void setCc(EmailAddressDTO[] cc) {
		_cc = cc;
	}

	public EmailAddressDTO[] getBcc() {
		return _bcc;
	}

	public void setBcc(EmailAddressDTO[] bcc) {
		_bcc = bcc;
	}

	public AttachmentInfoDTO[] getAttachments() {
		return _attachments;
	}

	public void setAttachments(AttachmentInfoDTO[] attachments) {
		_attachments = attachments;
	}
}
