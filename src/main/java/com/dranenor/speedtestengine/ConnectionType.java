/*
 * Enumerates network connection kinds and converts them to and from three other forms: a stable
 * integer code, a display string, and Android TelephonyManager network-type constants. getValue
 * and getTypeFromValue are inverses for the codes 1 to 16.
 */
package com.dranenor.speedtestengine;

import android.telephony.TelephonyManager;

public enum ConnectionType {
	Unknown,
	
	Cell,
	
	Wifi,
	
	Gprs,
	Edge,
	Umts,
	Cdma,
	Evdo0,
	EvdoA,
	OnexRTT,
	Hsdpa,
	Hspa,
	Iden,
	Ehrpd,
	EvdoB,
	Lte,
	Hsupa,
	WiMax;

	/**
	 * Unknown and WiMax have no case and fall to the default, so both return -1; Cell is 1 and
	 * each following constant counts up to Hsupa at 16.
	 */
	public int getValue() {
		int value = -1;
		switch (this) {
			
			case Cell:
				value = 1;
				break;
				
			case Wifi:
				value = 2;
				break;
			case Gprs:
				value = 3;
				break;
			case Edge:
				value = 4;
				break;
			case Umts:
				value = 5;
				break;
			case Cdma:
				value = 6;
				break;
			case Evdo0:
				value = 7;
				break;
			case EvdoA:
				value = 8;
				break;
			case OnexRTT:
				value = 9;
				break;
			case Hsdpa:
				value = 10;
				break;
			case Hspa:
				value = 11;
				break;
			case Iden:
				value = 12;
				break;
			case Ehrpd:
				value = 13;
				break;
			case EvdoB:
				value = 14;
				break;
			case Lte:
				value = 15;
				break;
			case Hsupa:
				value = 16;
				break;
				
			default:
				break;
		}
		return value;
	}
	
	/**
	 * Any value outside 1 to 16 yields Unknown, including the -1 that getValue gives for WiMax, so
	 * WiMax comes back as Unknown after a round trip through the integer code.
	 */
	public static ConnectionType getTypeFromValue(int value) {
		ConnectionType type = Unknown;
		switch (value) {
		
			case 1:
				type = Cell;
				break;
			case 2:
				type = Wifi;
				break;
			case 3:
				type = Gprs;
				break;
			case 4:
				type = Edge;
				break;
			case 5:
				type = Umts;
				break;
			case 6:
				type = Cdma;
				break;
			case 7:
				type = Evdo0;
				break;
			case 8:
				type = EvdoA;
				break;
			case 9:
				type = OnexRTT;
				break;
			case 10:
				type = Hsdpa;
				break;
			case 11:
				type = Hspa;
				break;
			case 12:
				type = Iden;
				break;
			case 13:
				type = Ehrpd;
				break;
			case 14:
				type = EvdoB;
				break;
			case 15:
				type = Lte;
				break;
			case 16:
				type = Hsupa;
				break;
	
			default:
				type = Unknown;
				break;
		}
		return type;
	}
	
	@Override
	public String toString() {
		// Only OnexRTT is renamed, to "1xRTT", since an enum constant cannot start with a digit;
		// every other constant prints its declared name, for example Lte gives "Lte".
		String value = "";
		switch (this) {		
			case OnexRTT:
				value = "1xRTT";
				break;

			default:
				value = super.toString();
				break;
		}
		return value;
	}

	/**
	 * Here NETWORK_TYPE_HSUPA (9) maps to Hsupa, which getValue codes as 16, so the two numberings
	 * must not be mixed.
	 * Cell, Wifi and WiMax are never returned, and unlisted inputs give Unknown.
	 */
	public static ConnectionType fromNetworkType(int networkType) {
		// Stays Unknown when no case matches, and the NETWORK_TYPE_UNKNOWN case also leaves it
		// unchanged.
		ConnectionType result = ConnectionType.Unknown;
		
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			result = ConnectionType.Gprs;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			result = ConnectionType.Edge;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			result = ConnectionType.Umts;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			result = ConnectionType.Cdma;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			result = ConnectionType.Evdo0;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			result = ConnectionType.EvdoA;
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			result = ConnectionType.OnexRTT;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			result = ConnectionType.Hsdpa;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			result = ConnectionType.Hsupa;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			result = ConnectionType.Hspa;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			result = ConnectionType.Iden;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			result = ConnectionType.EvdoB;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			result = ConnectionType.Lte;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			result = ConnectionType.Ehrpd;
			break;

		}
		
		return result;
	}
}
