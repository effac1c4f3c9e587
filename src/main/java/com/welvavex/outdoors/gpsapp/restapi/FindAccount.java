/*
 * Fetches the current account's details from Accounts.Find with an auth token and no parameters,
 * and parses the JSON reply from a stream into an Account. The byte-array processData is empty:
 * parsing lives in the InputStream overload, which acceptsInputStream opts into. getAccount
 * returns null until a reply has been parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class FindAccount extends RestAPIMethod {
	/**
	 * A non-static inner class, so each Account belongs to a FindAccount instance. Fields the
	 * reply does not set stay 0 or null.
	 */
	public class Account {
		public int id;
		public String name;
		public String address1;
		public String address2;
		public String city;
		public String state;
		public String zip;
		public String contactName;
		public String email;
		public String phone;
	}
	
	private Account account;
	
	public FindAccount(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
	}

	public FindAccount() {
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Accounts.Find";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] data) throws Exception {	}

	@Override
	protected int getAcceptFormat() {
		return 3;
	}
	
	@Override
	protected boolean acceptsInputStream()
	{
		return true;
	}

    @Override
    protected void processData(InputStream is) throws Exception
    {
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try 
        {
        	// account is assigned before parsing starts, so an exception partway through leaves a
        	// partly filled Account visible through getAccount.
        	account = new Account();
            reader.beginObject();
            while (reader.hasNext()) {
                
                // Keys are matched exactly and case-sensitively. Unknown keys are skipped with
                // skipValue, so extra server fields do not break parsing.
                String name = reader.nextName();
                if (name.equals("id")) {
                    account.id = reader.nextInt();
                } else if (name.equals("name")) {
                	// nextString throws IllegalStateException on a JSON null, and that fails the
                	// whole parse.
                	account.name = reader.nextString();
                } else if (name.equals("address1")) {
                	account.address1 = reader.nextString();
                } else if (name.equals("address2")) {
                	account.address2 = reader.nextString();
                } else if (name.equals("city")) {
                	account.city = reader.nextString();
                } else if (name.equals("state")) {
                	account.state = reader.nextString();
                } else if (name.equals("zip")) {
                	account.zip = reader.nextString();
                } else if (name.equals("contactName")) {
                	account.contactName = reader.nextString();
                } else if (name.equals("contactEmail")) {
                	account.email = reader.nextString();
                } else if (name.equals("contactPhone")) {
                	account.phone = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        
        } finally {
            // Runs on both success and failure, and closing the reader also closes the wrapped
            // stream.
            reader.close();
        }
    }
	
	public Account getAccount() {
		return account;
	}
}
