package jj2000.j2k.util;

import jj2000.j2k.JJ2KImageData;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.encoder.Encoder;

/**
 * Builds encoder and decoder parameter lists that pass image data in memory instead of through
 * files.
 */
public class Jp2EncoderUtil {

	public static ParameterList getSimpParameters() {
		ParameterList pl = new ParameterList();
		String[][] param = Encoder.getAllParameters();
		// Walks the table backwards so that, for a repeated name, the entry nearest the start is
		// written last and kept.
		for (int i = param.length - 1; i >= 0; i--) {
			if (param[i][3] != null) {
				pl.put(param[i][0], param[i][3]);
			}
		}
		// Wraps the defaults as a fresh list before the fixed overrides are applied.
		pl = new ParameterList(pl);
		pl.put("lossless", "on");
		pl.put("verbose", "off");
		return pl;
	}

	public static byte[] encode(byte[][] imgBytes, int width, int height, float rate)  {
		ParameterList param_list = getSimpParameters();
		param_list.put("b", imgBytes);
		param_list.put("width", String.valueOf(width));
		param_list.put("height", String.valueOf(height));

		param_list.put("o", ".jp2");
		param_list.put("debug", "off");
		// A rate of 100 or more selects lossless coding; below that the rate drives lossy
		// compression.
		if (rate >= 100.0f) {
			param_list.put("lossless", "on");
			param_list.put("rate", String.valueOf(rate));
		} else {
			param_list.put("lossless", "off");
			param_list.put("rate", String.valueOf(rate));
		}
		Encoder encoder = new Encoder(param_list);
		encoder.run();
		// The encoder writes its output under "result" in the same parameter list.
		return param_list.getByteParameter("result");
	}

	public static JJ2KImageData decode(byte[] jp2EncodeBytes) {
		ParameterList param_list = new ParameterList();
		double rateValue = 1000.0;
		param_list.put("v", "off");
		param_list.put("b", jp2EncodeBytes);
		param_list.put("verbose", "off");
		param_list.put("debug", "on");
		param_list.put("cdstr_info", "off");
		param_list.put("parsing", "off");
		param_list.put("rate", String.valueOf(rateValue));
		param_list.put("u", "off");
		param_list.put("Cer", "off");
		param_list.put("Cverber", "off");

		new Decoder(param_list).run();
		return (JJ2KImageData) param_list.get("image");
	}
}
