/*
 * Stand-in for the a_vcard library's VNode (not served here): one parsed vCard, as ez-vcard reads it.
 */
package a_vcard.android.syncml.pim;

import ezvcard.VCard;

public class VNode {

    public final VCard vcard;

    public VNode(VCard vcard) {
        this.vcard = vcard;
    }
}
