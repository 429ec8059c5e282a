/*
 * Stand-in for the a_vcard library's VCardParser (not served here): hands the parsing on to
 * ez-vcard and adds one VNode per vCard to the builder.
 */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.util.List;

public class VCardParser {

    /** False when the text holds no vCard. The charset is that of the text, already decoded. */
    public boolean parse(String text, String charset, VDataBuilder builder) throws VCardException {
        List<VCard> cards = Ezvcard.parse(text).all();
        for (VCard card : cards) {
            builder.vNodeList.add(new VNode(card));
        }
        return !cards.isEmpty();
    }
}
