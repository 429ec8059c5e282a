/*
 * Stand-in for the a_vcard library's VDataBuilder (not served here): collects the vCards that
 * VCardParser reads.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {

    public List<VNode> vNodeList = new ArrayList<VNode>();
}
