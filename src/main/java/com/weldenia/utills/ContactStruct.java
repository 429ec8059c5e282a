/*
 * Converts one parsed vCard (the VNode's ez-vcard VCard) into plain fields: a display name, a
 * phonetic name, the first photo's bytes, and lists of phone numbers and e-mails.
 * constructContactFromVNode drives the work. It maps vCard TYPE parameters to Android's Phone and
 * Email TYPE_* constants through phoneType and emailType, and builds names through join and
 * append, which trim parts and skip blank ones.
 */
package com.weldenia.utills;

import a_vcard.android.syncml.pim.VNode;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.List;
import java.util.Collection;

/**
 * One contact read from a vCard: its name, phonetic name, photo, phone numbers and e-mails, with
 * types as Android's Phone and Email TYPE_* values.
 */
public class ContactStruct {

	/** ContactMethod kind of an e-mail address. */
	public static final int KIND_EMAIL = 1;

	/**
	 * Taken from FN when present, else built from the structured name; null when neither gives any
	 * text.
	 */
	public String name;
	public String phoneticName;
	public byte[] photoBytes;
	/**
	 * Both lists stay null, not empty, when the card has no numbers or no e-mails.
	 */
	public List<PhoneData> phoneList;
	public List<ContactMethod> contactmethodList;

	public static class PhoneData {
		public int type;
		public String data;
		public boolean isPrimary;
	}

	public static class ContactMethod {
		public int kind;
		public int type;
		public String data;
		public boolean isPrimary;
	}

	public static ContactStruct constructContactFromVNode(VNode node, int nameOrderType) {
		VCard card = node.vcard;
		ContactStruct contact = new ContactStruct();
		if (card.getFormattedName() != null)
			contact.name = card.getFormattedName().getValue();
		StructuredName n = card.getStructuredName();
		// Fallback order is prefixes, given, additional names, family, suffixes; e.g. prefix Dr,
		// given Ann and family Lee give "Dr Ann Lee".
		if (contact.name == null && n != null)
			contact.name = join(n.getPrefixes(), n.getGiven(), n.getAdditionalNames(), n.getFamily(), n.getSuffixes());
		contact.phoneticName = join(card.getExtendedProperties("X-PHONETIC-FIRST-NAME"),
				card.getExtendedProperties("X-PHONETIC-MIDDLE-NAME"), card.getExtendedProperties("X-PHONETIC-LAST-NAME"));
		if (!card.getPhotos().isEmpty())
			contact.photoBytes = card.getPhotos().get(0).getData();

		for (Telephone tel : card.getTelephoneNumbers()) {
			PhoneData phone = new PhoneData();
			// A number stored as a tel URI rather than as text is kept as the URI's string form.
			phone.data = tel.getText() != null ? tel.getText() : String.valueOf(tel.getUri());
			phone.type = phoneType(tel.getTypes());
			// Primary when either a PREF type or a PREF parameter is present.
			phone.isPrimary = tel.getTypes().contains(TelephoneType.PREF) || tel.getPref() != null;
			if (contact.phoneList == null)
				contact.phoneList = new ArrayList<PhoneData>();
			contact.phoneList.add(phone);
		}
		for (ezvcard.property.Email mail : card.getEmails()) {
			ContactMethod method = new ContactMethod();
			method.kind = KIND_EMAIL;
			method.data = mail.getValue();
			method.type = emailType(mail.getTypes());
			method.isPrimary = mail.getTypes().contains(EmailType.PREF) || mail.getPref() != null;
			if (contact.contactmethodList == null)
				contact.contactmethodList = new ArrayList<ContactMethod>();
			contact.contactmethodList.add(method);
		}
		return contact;
	}

	private static int phoneType(Collection<TelephoneType> types) {
		boolean fax = types.contains(TelephoneType.FAX);
		// Precedence follows the order of the checks. CELL wins over any other type, so CELL plus
		// FAX gives TYPE_MOBILE, WORK plus FAX gives TYPE_FAX_WORK, and FAX alone gives
		// TYPE_OTHER_FAX.
		if (types.contains(TelephoneType.CELL))
			return Phone.TYPE_MOBILE;
		if (types.contains(TelephoneType.PAGER))
			return Phone.TYPE_PAGER;
		if (types.contains(TelephoneType.WORK))
			return fax ? Phone.TYPE_FAX_WORK : Phone.TYPE_WORK;
		if (types.contains(TelephoneType.HOME))
			return fax ? Phone.TYPE_FAX_HOME : Phone.TYPE_HOME;
		return fax ? Phone.TYPE_OTHER_FAX : Phone.TYPE_OTHER;
	}

	private static int emailType(Collection<EmailType> types) {
		if (types.contains(EmailType.HOME))
			return Email.TYPE_HOME;
		if (types.contains(EmailType.WORK))
			return Email.TYPE_WORK;
		// CELL is looked up by name through EmailType.get; HOME and WORK are checked first, so
		// HOME plus CELL gives TYPE_HOME.
		if (types.contains(EmailType.get("CELL")))
			return Email.TYPE_MOBILE;
		return Email.TYPE_OTHER;
	}

	/** The non-empty parts joined by spaces, or null when there are none. */
	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// List parts hold either plain strings (prefixes, suffixes, additional names) or the
			// RawProperty entries of extended properties, whose values are used.
			if (part instanceof List) {
				for (Object item : (List<?>) part)
					append(sb, item instanceof RawProperty ? ((RawProperty) item).getValue() : (String) item);
			} else {
				append(sb, (String) part);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static void append(StringBuilder sb, String part) {
		if (part == null || part.trim().length() == 0)
			return;
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(part.trim());
	}
}
