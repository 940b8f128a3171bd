package LorbeVel;

import java.util.Vector;

/**
 * Header of the "Service" section; parse() reads one of two layouts chosen by getVersion(), and
 * the setters refill the same buffers before writing.
 */
public  class ServiceHeader extends AbstractRnifHeader {

	private TextBuffer3 actionInstanceId = new TextBuffer3();
	private TextBuffer3 activityIdentifier = new TextBuffer3();
	private TextBuffer3 correlationId = new TextBuffer3();
	private TextBuffer3 fromRoleCode = new TextBuffer3();
	private TextBuffer3 fromServiceCode = new TextBuffer3();
	private boolean inResponseTo = false;
	private TextBuffer3 responseActionCode = new TextBuffer3();
	private TextBuffer3 responseFreeFormText = new TextBuffer3();
	private TextBuffer3 responseVersion = new TextBuffer3();
	private TextBuffer3 responseInstanceId = new TextBuffer3();
	private TextBuffer3 toRoleCode = new TextBuffer3();
	private TextBuffer3 toServiceCode = new TextBuffer3();
	private Vector attachments = new Vector<Object>();
	private int attachmentCount = 0;
	private boolean hasAction = false;
	private TextBuffer3 actionCode = new TextBuffer3();
	private TextBuffer3 actionFreeFormText = new TextBuffer3();
	private TextBuffer3 actionVersion = new TextBuffer3();
	private boolean hasSignal = false;
	private TextBuffer3 signalCode = new TextBuffer3();
	private TextBuffer3 signalVersion = new TextBuffer3();
	private int usage = 0;
	private TextBuffer3 payloadBindingId = new TextBuffer3();
	private TextBuffer3 pipCode = new TextBuffer3();
	private TextBuffer3 pipInstanceId = new TextBuffer3();
	private TextBuffer3 pipVersion = new TextBuffer3();
	private TextBuffer3 processCode = new TextBuffer3();
	private Vector qualityOfServices = new Vector<Object>();
	private TextBuffer3 partnerDomain = new TextBuffer3();
	private TextBuffer3 initiatingPartnerId = new TextBuffer3();
	private TextBuffer3 locationValue = new TextBuffer3();
	private boolean knownInitiatingPartner = true;
	private ParentHeader parentContext = null;
	private int searchStart = 0;
	private String contentId = "";
	private boolean validateOnly = true;
	private TextBuffer3 unknownPartnerUrl = new TextBuffer3();
	private TextBuffer3 fromPartnerId = new TextBuffer3();
	private TextBuffer3 fromPartnerClassCode = new TextBuffer3();
	private TextBuffer3 toPartnerId = new TextBuffer3();
	private TextBuffer3 toPartnerClassCode = new TextBuffer3();
	private TextBuffer3 transactionCode = new TextBuffer3();
	private TextBuffer3 transactionInstanceId = new TextBuffer3();
	private TextBuffer3 trackingId = new TextBuffer3();
	private TextBuffer3 referenceId = new TextBuffer3();
	private TextBuffer3 locationIdentifier = new TextBuffer3();

	/**
	 * The constructor resets every field at once, so a new header starts from the same defaults
	 * that checkVersion() sets.
	 */
	public ServiceHeader(Object owner) {
		super(owner, "Service");
		checkVersion();
	}

	/**
	 * Puts fields back to their defaults: empty text, action mode, usage 0 and partner domain
	 * "DUNS". markClean() runs in finally, so the reset never leaves the header dirty, even when a
	 * setter throws and the rest of the resets are skipped.
	 */
	protected void checkVersion() {
		try {
			setActivityIdentifier("");
			setFromRoleCode("");
			setFromServiceCode("");
			setInResponseTo(false);
			setResponseActionCode("");
			setResponseFreeFormText("");
			setResponseVersion("");
			setResponseInstanceId("");
			setToRoleCode("");
			setToServiceCode("");
			attachments.clear();
			setActionMode(false);
			setActionCode("");
			setActionFreeFormText("");
			setActionVersion("");
			setSignalMode(false);
			setSignalCode("");
			setSignalVersion("");
			setProcessCode("");
			setUsage(0);
			setPayloadBindingId("");
			setPipCode("");
			setPipInstanceId("");
			setPipVersion("");
			qualityOfServices.clear();
			setPartnerDomain("DUNS");
			setInitiatingPartnerId("");
			setLocationValue("");
			setUnknownPartnerUrl("");
			setKnownInitiatingPartner(true);
			setActionInstanceId("");
			setFromPartnerId("");
			setFromPartnerClassCode("");
			setToPartnerId("");
			setToPartnerClassCode("");
			setTransactionInstanceId("");
			setTransactionCode("");
		} catch (SshException ex) {
		} finally {
			super.markClean();
		}
	}

	/**
	 * Version 1 reads the activity layout and version 0 the process layout; any other version
	 * leaves every field untouched.
	 */
	@Override
	protected void parse() throws SshException {
		if (getVersion() == 1) {
			readActivityHeader();
		} else if (getVersion() == 0) {
			readProcessHeader();
		}
	}

	/**
	 * Reads the version 0 layout. Each writeFieldChecked call reads a path relative to the current
	 * node and then climbs back by the given "..", so the order of the calls follows the document
	 * tree.
	 */
	private void readProcessHeader() throws SshException {
		fetchField("/ServiceHeader/ProcessControl/ProcessIdentity", true);
		writeFieldChecked(processCode, "GlobalProcessCode", "..", true);
		writeFieldChecked(pipCode, "GlobalProcessIndicatorCode", "..", true);
		writeFieldChecked(pipInstanceId, "InstanceIdentifier", "..", true);
		writeFieldChecked(pipVersion, "VersionIdentifier", "..", true);
		writeFieldChecked(initiatingPartnerId, "initiatingPartner/GlobalBusinessIdentifier", "../..", true);
		fetchField("../ServiceRoute", true);
		writeFieldChecked(fromServiceCode, "fromService/BusinessServiceDescription/GlobalBusinessServiceCode",
				"../../..", true);
		writeFieldChecked(toServiceCode, "toService/BusinessServiceDescription/GlobalBusinessServiceCode",
				"../../..", true);
		fetchField("../TransactionControl/PartnerRoleRoute", true);
		writeFieldChecked(fromRoleCode,
				"fromRole/PartnerRoleDescription/GlobalPartnerRoleClassificationCode", "../../..", true);
		writeFieldChecked(toRoleCode, "toRole/PartnerRoleDescription/GlobalPartnerRoleClassificationCode",
				"../../..", true);
		fetchField("../TransactionIdentity", true);
		writeFieldChecked(transactionCode, "GlobalTransactionCode", "..", true);
		writeFieldChecked(transactionInstanceId, "InstanceIdentifier", "..", true);
		fetchField("..", true);
		// ActionControl is optional; SignalControl below is required only when no action was
		// found, so one of the two must be present.
		hasAction = fetchField("ActionControl", false);
		if (hasAction) {
			fetchField("ActionIdentity", true);
			writeFieldChecked(actionCode, "GlobalBusinessActionCode", "..", true);
			writeFieldChecked(actionInstanceId, "InstanceIdentifier", "..", true);
			if (hasField("VersionIdentifier"))
				writeFieldChecked(actionVersion, "VersionIdentifier", "..", false);
			fetchField("../..", true);
		}

		hasSignal = fetchField("SignalControl", hasAction == false);
		if (hasSignal) {
			fetchField("SignalIdentity", true);
			writeFieldChecked(signalCode, "GlobalBusinessSignalCode", "..", true);
			writeFieldChecked(signalVersion, "VersionIdentifier", "..", true);
			// The signal's instance id is taken from its parent node and is stored in
			// actionInstanceId, the same field an action uses.
			writeFieldChecked(actionInstanceId, "../InstanceIdentifier", "..", true);
			fetchField("..", true);
		}

		// Having both an action and a signal is rejected with error 3008 after both have been
		// read.
		if (hasAction && hasSignal)
			throw new SshException(3008,
					"Cannot specify both a signal and an action.");
		// Goes back into whichever control block was found, because PartnerRoute is read relative
		// to it.
		if (hasAction)
			fetchField("ActionControl", true);
		else if (hasSignal)
			fetchField("SignalControl", true);
		fetchField("PartnerRoute", true);
		writeFieldChecked(fromPartnerId,
				"fromPartner/PartnerDescription/BusinessDescription/GlobalBusinessIdentifier",
				"../../../..", true);
		writeFieldChecked(fromPartnerClassCode,
				"fromPartner/PartnerDescription/GlobalPartnerClassificationCode", "../../..", true);
		writeFieldChecked(toPartnerId,
				"toPartner/PartnerDescription/BusinessDescription/GlobalBusinessIdentifier",
				"../../../..", true);
		writeFieldChecked(toPartnerClassCode,
				"toPartner/PartnerDescription/GlobalPartnerClassificationCode", "../../..", true);
		// inResponseTo is required when the message is a signal and optional when it is an action.
		inResponseTo = fetchField("../inResponseTo/ActionIdentity", hasSignal);
		if (inResponseTo) {
			writeFieldChecked(responseActionCode, "GlobalBusinessActionCode", "..", true);
			writeFieldChecked(responseInstanceId, "InstanceIdentifier", "..", true);
		}
	}

	/**
	 * Reads the version 1 layout: activity, message control, manifest with its attachments,
	 * service content, usage code, PIP details, quality of service and the initiating partner.
	 */
	private void readActivityHeader() throws SshException {
		fetchField("/ServiceHeader/ProcessControl/ActivityControl", true);
		writeFieldChecked(activityIdentifier, "BusinessActivityIdentifier", "..", true);
		fetchField("MessageControl", true);
		writeFieldChecked(fromRoleCode, "fromRole/GlobalPartnerRoleClassificationCode", "../..", true);
		writeFieldChecked(fromServiceCode, "fromService/GlobalBusinessServiceCode", "../..", true);
		// When there is an inReplyTo block, its ActionIdentity is optional, but its
		// messageTrackingID is always read.
		inResponseTo = fetchField("inReplyTo/ActionControl", false);
		if (inResponseTo) {
			if (fetchField("ActionIdentity", false)) {
				writeFieldChecked(responseActionCode, "GlobalBusinessActionCode", "..", true);
				if (fetchField("messageStandard", false))
					writeFieldChecked(responseFreeFormText, "FreeFormText", "../..", true);
				if (fetchField("standardVersion", false))
					writeFieldChecked(responseVersion, "VersionIdentifier", "../..", true);
				navigateTo("..");
			}
			writeFieldChecked(responseInstanceId, "messageTrackingID/InstanceIdentifier", "../../../..",
					true);
		}
		fetchField("Manifest", true);
		// Attachments are fetched by 1-based index until one is missing. For example, after two
		// have been stored the next path is "Attachment[3]".
		while (fetchField((new StringBuilder("Attachment[")).append(attachments.size() + 1).append("]")
				.toString(), false)) {
			TextBuffer3 description = new TextBuffer3();
			TextBuffer3 mimeType = new TextBuffer3();
			TextBuffer3 location = new TextBuffer3();
			if (fetchField("description", false))
				writeFieldChecked(description, "FreeFormText", "../..", true);
			writeFieldChecked(mimeType, "GlobalMimeTypeQualifierCode", "..", true);
			writeFieldChecked(location, "UniversalResourceIdentifier", "../..", true);
			// The length limit is set after the location has already been read.
			location.setMaxLength(4);
			Attachment attachment = null;
			// With a parent context, each location is matched against the parent's attachment
			// content ids, starting at searchStart. Error 3006 is thrown if none match. Without a
			// parent, a new attachment is made from the MIME type.
			if (parentContext != null) {
				Vector v = parentContext.getAttachments();
				boolean foundIt = false;
				for (int i = searchStart; i < v.size() && !foundIt; i++) {
					attachment = (Attachment) v.elementAt(i);
					String cid = attachment.getContentId();
					// content ids may be wrapped in angle brackets
					if (cid.startsWith("<"))
						cid = cid.substring(1);
					if (cid.endsWith(">"))
						cid = cid.substring(0, cid.length() - 1);
					foundIt = location.matches(cid);
				}

				if (!foundIt)
					throw new SshException(3006,
							"Cannot find attachment with matching content id.");
				attachment.setContentId(contentId);
			} else {
				attachment = new Attachment();
				attachment.setMimeType(mimeType.getText());
			}
			attachment.setLocation(location.getText());
			attachment.setDescription(description.getText());
			attachments.addElement(attachment);
		}
		TextBuffer3 tmp = new TextBuffer3();
		// The declared count must equal the number of attachments parsed, otherwise error 3008 is
		// thrown.
		writeFieldChecked(tmp, "numberOfAttachments/CountableAmount", "../..", true);
		int naCheck = tmp.getInt();
		if (naCheck != attachments.size())
			throw new SshException(3008, "Invalid number of attachments.");
		attachmentCount = naCheck;
		fetchField("ServiceContentControl", true);
		hasAction = fetchField("ActionIdentity", false);
		if (hasAction) {
			writeFieldChecked(actionCode, "GlobalBusinessActionCode", "..", true);
			if (fetchField("messageStandard", false))
				writeFieldChecked(actionFreeFormText, "FreeFormText", "../..", true);
			if (fetchField("standardVersion", false))
				writeFieldChecked(actionVersion, "VersionIdentifier", "../..", true);
			fetchField("..", true);
		}
		// SignalIdentity is required only when there is no ActionIdentity.
		hasSignal = fetchField("SignalIdentity", hasAction == false);
		if (hasSignal) {
			writeFieldChecked(signalCode, "GlobalBusinessSignalCode", "..", true);
			writeFieldChecked(signalVersion, "VersionIdentifier", "../..", true);
		}
		if (hasAction && hasSignal)
			throw new SshException(3008,
					"Cannot specify both a signal and an action.");
		writeFieldChecked(toRoleCode, "../../toRole/GlobalPartnerRoleClassificationCode", "../..", true);
		writeFieldChecked(toServiceCode, "toService/GlobalBusinessServiceCode", "../..", true);
		tmp = new TextBuffer3();
		writeFieldChecked(tmp, "../../GlobalUsageCode", "..", true);
		// The usage code maps "test" to 0 and "production" to 1; any other value is error 3008.
		if (tmp.equalsText("test"))
			usage = 0;
		else if (tmp.equalsText("production"))
			usage = 1;
		else
			throw new SshException(3008,
					"Unknown value for GlobalUsageCode.");
		if (fetchField("partnerDefinedPIPPayloadBindingId", false))
			writeFieldChecked(payloadBindingId, "ProprietaryReferenceIdentifier", "../..", true);
		writeField(pipCode, "pipCode/GlobalProcessIndicatorCode", true);
		writeField(pipInstanceId, "../../pipInstanceId/InstanceIdentifier", true);
		writeFieldChecked(pipVersion, "../../pipVersion/VersionIdentifier", "../..", true);
		if (fetchField("QualityOfServiceSpecification", false)) {
			qualityOfServices.clear();
			// Elements are fetched by 1-based index built from the list size plus 1, until one is
			// missing.
			while (fetchField((new StringBuilder("QualityOfServiceElement[")).append(qualityOfServices.size() + 1)
					.append("]").toString(), false)) {
				TextBuffer3 name = new TextBuffer3();
				tmp = new TextBuffer3();
				writeField(name, "QualityOfServiceClassificationCode", true);
				writeFieldChecked(tmp, "../Value", "../..", true);
				qualityOfServices.addElement(new NamedValue2(name.getText(), tmp.getText()));
			}
			fetchField("..", true);
		}
		// A document that is missing KnownInitiatingPartner must contain UnknownInitiatingPartner,
		// and containing both is error 3008.
		knownInitiatingPartner = fetchField("KnownInitiatingPartner", false);
		if (!knownInitiatingPartner)
			fetchField("UnknownInitiatingPartner", true);
		else if (knownInitiatingPartner && fetchField("../UnknownInitiatingPartner", false))
			throw new SshException(3008,
					"Cannot specify both known and unknown partner.");
		fetchField("PartnerIdentification", true);
		if (knownInitiatingPartner) {
			// When there is no domain element, the domain falls back to "DUNS".
			if (fetchField("domain", false))
				writeFieldChecked(partnerDomain, "FreeFormText/", "../..", true);
			else
				partnerDomain.setText("DUNS");
			writeFieldChecked(initiatingPartnerId, "GlobalBusinessIdentifier", "..", true);
			if (fetchField("locationID/Value", false)) {
				locationValue.setText(fieldValue());
				fetchField("../..", true);
			}
		} else {
			writeField(unknownPartnerUrl, "UniformResourceLocator", true);
		}
		fetchField("..", true);
	}

	public String getCorrelationId() {
		return correlationId.getText();
	}

	public String getProcessCode() {
		return processCode.getText();
	}

	public Vector getAttachments() {
		return attachments;
	}

	public String getFromPartnerClassCode() {
		return fromPartnerClassCode.getText();
	}

	public String getToPartnerClassCode() {
		return toPartnerClassCode.getText();
	}

	public String getTransactionCode() {
		return transactionCode.getText();
	}

	public String getTransactionInstanceId() {
		return transactionInstanceId.getText();
	}

	public String getTrackingId() {
		return trackingId.getText();
	}

	public String getReferenceId() {
		return referenceId.getText();
	}

	public String getLocationIdentifier() {
		return locationIdentifier.getText();
	}

	public void setActionInstanceId(String s) throws SshException {
		writeText(actionInstanceId, s);
	}

	public void setActivityIdentifier(String s) throws SshException {
		writeText(activityIdentifier, s);
	}

	public void setCorrelationId(String s) throws SshException {
		writeText(correlationId, s);
	}

	public void setFromRoleCode(String s) throws SshException {
		writeText(fromRoleCode, s);
	}

	public void setFromServiceCode(String s) throws SshException {
		writeText(fromServiceCode, s);
	}

	public void setInResponseTo(boolean b) throws SshException {
		inResponseTo = b;
	}

	public void setResponseActionCode(String s) throws SshException {
		writeText(responseActionCode, s);
	}

	public void setResponseFreeFormText(String s) throws SshException {
		writeText(responseFreeFormText, s);
	}

	public void setResponseVersion(String s) throws SshException {
		writeText(responseVersion, s);
	}

	public void setResponseInstanceId(String s) throws SshException {
		writeText(responseInstanceId, s);
	}

	public void setToRoleCode(String s) throws SshException {
		writeText(toRoleCode, s);
	}

	public void setToServiceCode(String s) throws SshException {
		writeText(toServiceCode, s);
	}

	public void setValidateOnly(boolean b) {
		validateOnly = b;
	}

	public void setActionMode(boolean b) throws SshException {
		// Sets action mode to b and signal mode to its opposite, so the two flags always disagree.
		hasAction = !(hasSignal = !b);
	}

	public void setActionCode(String s) throws SshException {
		writeText(actionCode, s);
	}

	public void setActionFreeFormText(String s) throws SshException {
		writeText(actionFreeFormText, s);
	}

	public void setActionVersion(String s) throws SshException {
		writeText(actionVersion, s);
	}

	public void setSignalMode(boolean b) throws SshException {
		// This mirrors setActionMode: signal mode gets b and action mode gets its opposite.
		hasSignal = !(hasAction = !b);
	}

	public void setSignalCode(String s) throws SshException {
		writeText(signalCode, s);
	}

	public void setSignalVersion(String s) throws SshException {
		writeText(signalVersion, s);
	}

	public void setUsage(int i) throws SshException {
		usage = i;
		// Usage is not text, so this setter marks the header dirty directly instead of going
		// through writeText.
		dirty = true;
	}

	public void setPayloadBindingId(String s) throws SshException {
		writeText(payloadBindingId, s);
	}

	public void setPipCode(String s) throws SshException {
		writeText(pipCode, s);
	}

	public void setPipInstanceId(String s) throws SshException {
		writeText(pipInstanceId, s);
	}

	public void setPipVersion(String s) throws SshException {
		writeText(pipVersion, s);
	}

	public void setProcessCode(String s) throws SshException {
		writeText(processCode, s);
	}

	public void setKnownInitiatingPartner(boolean b) throws SshException {
		knownInitiatingPartner = b;
	}

	public void setPartnerDomain(String s) throws SshException {
		writeText(partnerDomain, s);
	}

	public void setInitiatingPartnerId(String s) throws SshException {
		writeText(initiatingPartnerId, s);
	}

	public void setLocationValue(String s) throws SshException {
		writeText(locationValue, s);
	}

	public void setUnknownPartnerUrl(String s) throws SshException {
		writeText(unknownPartnerUrl, s);
	}

	public void setFromPartnerId(String s) throws SshException {
		writeText(fromPartnerId, s);
	}

	public void setFromPartnerClassCode(String s) throws SshException {
		writeText(fromPartnerClassCode, s);
	}

	public void setToPartnerId(String s) throws SshException {
		writeText(toPartnerId, s);
	}

	public void setToPartnerClassCode(String s) throws SshException {
		writeText(toPartnerClassCode, s);
	}

	public void setTransactionCode(String s) throws SshException {
		writeText(transactionCode, s);
	}

	public void setTransactionInstanceId(String s) throws SshException {
		writeText(transactionInstanceId, s);
	}

	public void setTrackingId(String s) throws SshException {
		writeText(trackingId, s);
	}

	public void setReferenceId(String s) throws SshException {
		writeText(referenceId, s);
	}

	public void setLocationIdentifier(String s) throws SshException {
		writeText(locationIdentifier, s);
	}
}
