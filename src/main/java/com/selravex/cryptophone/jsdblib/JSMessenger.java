/*
 * Exposes the messaging and key-exchange operations as static methods, each of which takes one of
 * two paths. When mImplClass is unset, the method calls the matching JSMessengerImpl method
 * directly. When it is set, the method uses reflection to find a public method on that class by
 * name and parameter types and invokes it with no receiver. Each int method starts from
 * W2M_ERROR_GARBLED_DATA and GetKexReadoutHash starts from an empty string. The caller gets that
 * starting value whenever the reflective lookup or call fails, after an error is logged.
 */
package com.selravex.cryptophone.jsdblib;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JSMessenger {
	/**
	 * Result codes: values of 0 and above report success, and negative values report errors.
	 */
	public static final int W2M_SUCCESS = 		 	 0;
	public static final int W2M_SUCCESS_INCOMPLETE_MESSAGE = 1;
	public static final int W2M_SUCCESS_PROTOCOL_SMS_COMMIT = 2;
	public static final int W2M_SUCCESS_SMS_VERIFY = 3;

	public static final int W2M_ERROR_TEMPORARY_PRE_DECRYPT = -1;
	public static final int W2M_ERROR_TEMPORARY_POST_DECRYPT = -2;
	public static final int W2M_ERROR_CANT_DECRYPT = -3;
	public static final int W2M_ERROR_GARBLED_DATA = -4;
	public static final int W2M_ERROR_NOT_KEYED = -5;
	public static final int W2M_ERROR_PROTOCOL_MISMATCH = -6;
	public static final int W2M_ERROR_KEX_FAILED = -7;
	public static final int W2M_ERROR_NOT_LOGGED_IN = -8;
	
	/**
	 * Log tag for failures on the reflective path.
	 */
	private final static String TAG = JSMessenger.class.getName();
	
	/**
	 * Shared by all calls and checked on every call, so setting or clearing it switches the path
	 * for every later call.
	 */
	public static Class mImplClass = null;

	public static int AcceptKeyExchange (JSContact contact) {
    	// -4 is returned unchanged if the reflective path fails, so callers see a garbled-data
    	// error code rather than an exception.
    	int result = W2M_ERROR_GARBLED_DATA;
    	if(mImplClass == null) result = JSMessengerImpl.AcceptKeyExchange (contact);
    	else {
    		try { 
    			// Looks up AcceptKeyExchangeN taking a JSContact, so a replacement class must
    			// declare the method under that name.
    			Method method = mImplClass.getMethod("AcceptKeyExchangeN", new Class[]{JSContact.class});
    			// Invoking with a null receiver requires a static method; the boxed Integer result
    			// is unboxed into result.
    			result = (Integer)method.invoke(null, new Object[]{contact});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: AcceptKeyExchange"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: AcceptKeyExchange"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: AcceptKeyExchange");
    		} 
    	}
    	return result;
	}

	public static int AckKexReadoutHash (JSContact contact, String otherHash) {
		int result = W2M_ERROR_GARBLED_DATA;
    	// The default path uses no reflection and returns whatever the native call returns.
    	if(mImplClass == null) result = JSMessengerImpl.AckKexReadoutHash(contact, otherHash);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("AckKexReadoutHash", new Class[]{JSContact.class, String.class});
    			result = (Integer)method.invoke(null, new Object[]{contact, otherHash});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: AckKexReadoutHash"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: AckKexReadoutHash"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: AckKexReadoutHash");
    		} 
    	}
    	return result;
	}

	public static int CancelKeyExchange (JSContact contact) {  
		int result = W2M_ERROR_GARBLED_DATA;
    	if(mImplClass == null) result = JSMessengerImpl.CancelKeyExchange(contact);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("CancelKeyExchange", new Class[]{JSContact.class});
    			result = (Integer)method.invoke(null, new Object[]{contact});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: CancelKeyExchange"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: CancelKeyExchange"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: CancelKeyExchange");
    		} 
    	}
    	return result;
	}

	public static int MessageToMessage (JSMessage message) {
		int result = W2M_ERROR_GARBLED_DATA;
    	if(mImplClass == null) result = JSMessengerImpl.MessageToMessage(message);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("MessageToMessage", new Class[]{JSMessage.class});
    			result = (Integer)method.invoke(null, new Object[]{message});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: MessageToMessage"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: MessageToMessage"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: MessageToMessage");
    		} 
    	}
    	return result;
	}

	
	public static int SendCryptoMessage (JSMessage message) {
		int result = W2M_ERROR_GARBLED_DATA; 
    	if(mImplClass == null) result = JSMessengerImpl.SendCryptoMessage(message);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("SendCryptoMessage", new Class[]{JSMessage.class});
    			result = (Integer)method.invoke(null, new Object[]{message});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: SendCryptoMessage"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: SendCryptoMessage"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: SendCryptoMessage");
    		} 
    	}
    	return result;
	}

	/**
	 * The wire string and the target message are passed in that order, both to JSMessengerImpl and
	 * to the method looked up by reflection.
	 */
	public static int WireToMessage (String wire, JSMessage message) {
		int result = W2M_ERROR_GARBLED_DATA;
    	if(mImplClass == null) result = JSMessengerImpl.WireToMessage(wire, message);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("WireToMessage", new Class[]{String.class, JSMessage.class});
    			result = (Integer)method.invoke(null, new Object[]{wire, message});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: WireToMessage"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: WireToMessage"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: WireToMessage");
    		} 
    	}
    	return result;
	}

	public static int InitiateKeyExchange (JSContact contact) {
		int result = W2M_ERROR_GARBLED_DATA;
    	if(mImplClass == null) result = JSMessengerImpl.InitiateKeyExchange(contact);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("InitiateKeyExchange", new Class[]{JSContact.class});
    			result = (Integer)method.invoke(null, new Object[]{contact});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: InitiateKeyExchange"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: InitiateKeyExchange"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: InitiateKeyExchange");
    		} 
    	}
    	return result;
	}

    public static String GetKexReadoutHash (JSContact contact) {
		// The empty string is what callers get when the reflective path fails.
		String result = "";
    	if(mImplClass == null) result = JSMessengerImpl.GetKexReadoutHash(contact);
    	else {
    		try { 
    			Method method = mImplClass.getMethod("GetKexReadoutHash", new Class[]{JSContact.class});
    			// The cast requires the replacement method to return a String.
    			result = (String)method.invoke(null, new Object[]{contact});
    		} catch (NoSuchMethodException e) {
    			Log.e(TAG, "Something went wrong when mocking: GetKexReadoutHash"); 
    		} catch (IllegalAccessException e) { 
    			Log.e(TAG, "Something went wrong when mocking: GetKexReadoutHash"); 
    		} catch (InvocationTargetException e) {
    			Log.e(TAG, "Something went wrong when mocking: GetKexReadoutHash");
    		} 
    	}
    	return result;
    }

}
