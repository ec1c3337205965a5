/*
 * Checks the app's OAuth 1.0 signing against an independent computation. The first test fills
 * SPTwitterEntity with fixed parameters, builds the signature base string with SPUtil.encodeURL
 * and SPSocialProvider.joinParams, and signs it with getSignature. It then compares both the base
 * string and the signature with ones built here from percentEncode and the JDK's HmacSHA1 and
 * Base64. The second test merges a request-token reply and a callback URL's query into one entity
 * and checks the resulting access parameters.
 */
package com.galvonex.lab.ar.social;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.galvonex.lab.ar.sys.SPUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signature a provider sends must be the OAuth 1.0 HMAC-SHA1 one (RFC 5849, 3.4), or the site
 * refuses every login and post.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignatureTest {

	private static final String URL = "https://api.twitter.com/1/statuses/update.json";
	/**
	 * The status holds spaces, a '+' and a ',', which are all exercised by the encoding.
	 */
	private static final String STATUS = "Hello Ladies + Gentlemen, a signed OAuth request!";

	/** signs a status post the way SPTwitter does, and checks it against RFC 5849 worked by hand */
	@Test
	public void statusPostIsSignedWithConsumerAndTokenSecret() throws Exception {
		SPTwitterEntity entity = new SPTwitterEntity();
		entity.setOAuthParams("oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog");
		// A fixed nonce and timestamp make the base string, and so the signature, deterministic.
		entity.setOAuthParams("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg");
		entity.setOAuthParams("oauth_signature_method", "HMAC-SHA1");
		entity.setOAuthParams("oauth_timestamp", "1318622958");
		entity.setOAuthParams("oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd");
		entity.setOAuthParams("oauth_version", "1.0");

		Bundle params = entity.getPostParams();
		// Any '+' left for a space becomes %20, the form the base string needs, so the status
		// value enters the join already encoded once.
		params.putString("status", SPUtil.encodeURL(STATUS).replace("+", "%20"));
		// Separators passed as encoded '=' and '&' make the joined parameter part come out encoded
		// as a whole, as the third part of the base string must be.
		String base = "POST&" + SPUtil.encodeURL(URL) + "&"
				+ SPSocialProvider.joinParams(params, SPUtil.encodeURL("="), SPUtil.encodeURL("&"), true);
		// The key is the consumer secret, '&', then the token secret.
		String signature = SPSocialProvider.getSignature(base, "consumerSecret&tokenSecret");

		String paramString = "oauth_consumer_key=xvz1evFS4wEEPTGEFPHBog"
				+ "&oauth_nonce=kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg"
				+ "&oauth_signature_method=HMAC-SHA1"
				+ "&oauth_timestamp=1318622958"
				+ "&oauth_token=379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd"
				+ "&oauth_version=1.0"
				+ "&status=" + percentEncode(STATUS);
		// The whole parameter string is encoded once more, so a space in the status ends up as
		// %2520 in the base string.
		String expectedBase = "POST&" + percentEncode(URL) + "&" + percentEncode(paramString);
		assertEquals(expectedBase, base);

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("consumerSecret&tokenSecret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// Base64 of the raw 20-byte HMAC-SHA1 digest. getSignature must match it exactly.
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(expectedBase.getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, signature);
	}

	/** the access step signs the request token's secret and the verifier the callback brought */
	@Test
	public void accessStepMergesTokenReplyAndCallback() {
		SPTwitterEntity entity = new SPTwitterEntity();
		entity.setOAuthParams("oauth_consumer_key", "key");
		// The null token is then overwritten by the merges that follow.
		entity.setOAuthParams("oauth_token", null);
		entity.setOAuthParams(SPSocialProvider.splitParams("oauth_token=req&oauth_token_secret=reqsecret", "=", "&", false));
		// The callback's query brings oauth_token req2, which replaces the reply's req, and adds
		// oauth_verifier.
		entity.setOAuthParams(SPSocialProvider.parseUrlParams("hipagesogo://success?oauth_token=req2&oauth_verifier=v1", "hipagesogo"));
		// A null Bundle must be accepted and leave every parameter as it was, as the assertions
		// below show.
		entity.setOAuthParams((Bundle) null);

		Bundle access = entity.getAccessParams();
		assertEquals("key", access.getString("oauth_consumer_key"));
		assertEquals("req2", access.getString("oauth_token"));
		assertEquals("v1", access.getString("oauth_verifier"));
		// The reply's token secret stays on the entity for signing and is read back through
		// getOAuthParam.
		assertEquals("reqsecret", entity.getOAuthParam("oauth_token_secret"));
	}

	/** RFC 5849 3.6: every byte but ALPHA, DIGIT, "-", ".", "_", "~" as %XX */
	private static String percentEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// b & 0xff maps each signed UTF-8 byte to 0 to 255, so a byte of -61 becomes 195 and
			// is written as %C3.
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append(c);
			} else {
				// %% gives a literal percent sign and %02X two upper-case hex digits, so a space
				// (32) becomes %20.
				sb.append(String.format("%%%02X", (int) c));
			}
		}
		return sb.toString();
	}
}
