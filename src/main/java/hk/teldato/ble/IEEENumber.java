package hk.teldato.ble;

public class IEEENumber {

	/**
	 * @param values: Should be four bytes long. 
	 * @return the float value.
	 * @throws IllegalArgumentException when values.length != 4.
	 */
	public static float IEEEFloatToFloat(byte[] values)
			throws IllegalArgumentException {
		if (values.length != 4) {
			throw new IllegalArgumentException(
					"Input is not IEEE- 754 FLOAT");
		}
		int byteMultiplier = (int) Math.pow(2, 8);
		int exponent = values[3] & 0xFF;
		if (exponent > 127) {
			exponent = exponent - 256;
		}
		int mantissa = (values[0] & 0XFF) + (values[1] & 0xFF)
				* byteMultiplier + (values[2] & 0xFF) * byteMultiplier
				* byteMultiplier;
		// The low three bytes, little-endian, form a 24-bit two's-complement mantissa, so 0xFFFFFF
		// becomes -1.
		if (mantissa >= 8388608) {
			mantissa = -(16777216 - mantissa);
		}

		// The exponent is a power of ten, not two: mantissa 365 with exponent byte 0xFF gives
		// 36.5.
		return (float) (mantissa * Math.pow(10, exponent));
	}

	/**
	 * @param values: Should be two bytes long. 
	 * @return the float value.
	 * @throws IllegalArgumentException when values.length != 2.
	 */
	public static float IEEESFloatToFloat(byte[] values)
			throws IllegalArgumentException {
		if (values.length != 2) {
			throw new IllegalArgumentException(
					"Input is not IEEE- 754 SFLOAT");
		}
		int num = (values[0] & 0xFF) + ((values[1] & 0xFF) << 8);
		int mantissa = num & 0x0FFF;
		if (mantissa > 0x0800) {
			mantissa = -(0x1000 - mantissa);
		}
		// The top four bits hold a signed base-10 exponent, so 0xF becomes -1.
		int exponent = (0xF000 & num) >> 12;
		if (exponent >= 0x0008) {
			exponent = -(0x0010 - exponent);
		}
		double magnitude = Math.pow(10, exponent);
		return (float) (mantissa * magnitude);
	}

}
