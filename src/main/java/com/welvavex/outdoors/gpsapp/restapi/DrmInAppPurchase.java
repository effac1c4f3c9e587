/*
 * Calls the server's Drm.InAppPurchase method with an auth token for a bought product, sending its
 * product id, receipt, receipt signature and merchant-managed flag. The reply is a serialized
 * object whose optional first field becomes the expiration date. Callers read it through
 * getExpirationDate after processData has run; until then, or if parsing fails, it is null.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class DrmInAppPurchase extends RestAPIMethod {

	private int productId = -1;
	/**
	 * Kept only so getProductSku can return it; getParameters does not send it.
	 */
	private String productSku = null;
	private boolean merchantManaged = false;
	private DateTime expirationDate;
	
	private String receipt;
	private String receiptSignature;
	
	public DrmInAppPurchase(RestAPISuccessFailureListener successFailureListener, int productId, String productSku, 
			boolean merchantManaged, String receipt, String receiptSignature)
	{
		super(successFailureListener);
		this.productId = productId;
		this.productSku = productSku;
		this.merchantManaged = merchantManaged;
		this.receipt = receipt;
		this.receiptSignature = receiptSignature;
	}
	
	@Override
	protected String getMethodName() {
		return "Drm.InAppPurchase";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable h = new Hashtable();
		h.put("productId", ""+productId);
		h.put("merchant", "Google");
		// Hashtable rejects null values, so a missing receipt or signature is sent as an empty
		// string.
		if (receipt != null) h.put("receipt", ""+receipt);
		else h.put("receipt", "");
		if (receiptSignature != null) h.put("receiptSignature", ""+receiptSignature);
		else h.put("receiptSignature", "");
		// Boolean concatenation sends the text "true" or "false".
		h.put("merchantManaged", ""+merchantManaged);
		return h;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	protected void processData(byte[] data) throws Exception 
	{
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if (data != null) {
			try {				
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
			
				// The leading byte is read and discarded before the object body.
				ois.readByte();
				ois.startReadingObject();
				// If the field is absent, expirationDate keeps its previous value, which is null
				// on a fresh instance.
				if (ois.nextFieldPresent()) {
					expirationDate = new DateTime(Serialization.deserializeTime(ois.readInt()));
				}
				ois.doneReadingObject();
			}
			catch (Exception ex1) {
				// Parse errors are logged and swallowed, so a malformed body leaves expirationDate
				// unset instead of throwing.
				Debug.debugWrite("DIAP:: IO exception deserializing expirationDate" + ex1);
			}
			finally {
				// Each close has its own try, so a failing or still-null stream does not stop the
				// other from closing.
				try { ois.close();} catch (Exception ex) {}
				try { pis.close(); } catch (Exception ex) {}
			}
		}
	}
	
	public int getProductId()
	{
		return productId;
	}
	
	public String getProductSku()
	{
		return productSku;
	}
	
	public DateTime getExpirationDate()
	{
		return expirationDate;
	}

	protected int getAcceptFormat() {
		return 1;
	}
}
