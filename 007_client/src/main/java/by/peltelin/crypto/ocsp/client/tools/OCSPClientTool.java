/*
 * Command-line tool that checks a certificate against an OCSP responder or inspects a saved OCSP
 * response. main registers the token provider and creates one OCSPClient, then dispatches on
 * -check or -verify; any exception prints its stack trace and exits with status 1. -check loads a
 * request file or builds a request from a certificate and its issuer, picks a sender by URL
 * scheme, sends the request and can save both messages. Both actions end in the verify overloads,
 * which print signature validity, CertId matching, responder certificate status, and the time
 * window and status of each single response.
 */
package by.peltelin.crypto.ocsp.client.tools;

import by.peltelin.crypto.ocsp.BasicOCSPResponse;
import by.peltelin.crypto.ocsp.CertId;
import by.peltelin.crypto.ocsp.CertStatus;
import by.peltelin.crypto.ocsp.OCSPCertStatus;
import by.peltelin.crypto.ocsp.OCSPRequest;
import by.peltelin.crypto.ocsp.OCSPResponse;
import by.peltelin.crypto.ocsp.ResponseBytes;
import by.peltelin.crypto.ocsp.RevokedInfo;
import by.peltelin.crypto.ocsp.SingleRequest;
import by.peltelin.crypto.ocsp.SingleResponse;
import by.peltelin.crypto.ocsp.client.OCSPClient;
import by.peltelin.crypto.ocsp.client.protocol.HTTPRequestSender;
import by.peltelin.crypto.ocsp.client.protocol.PlainRequestSender;
import by.peltelin.crypto.ocsp.client.protocol.RequestSender;
import by.peltelin.crypto.ocsp.extensions.OCSPExtensions;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.util.Utilities;
import by.peltelin.vdk.FileUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import sun.security.util.DerValue;

public class OCSPClientTool {

	/**
	 * Shared formatter for printing the thisUpdate and nextUpdate times, with English month names.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", new Locale("en", "gb"));

	public static void main(String[] args) {
		System.out.println("AvOCSPClient " + OCSPClient.getVersion());
		// An action and at least one argument are required; otherwise the usage text is printed
		// and the process exits with status 1.
		if (args.length < 2) {
			printUsage();
			System.exit(1);
		}
		ProviderFactory.addAvTokenProvider();
		OCSPClient client = new OCSPClient(); // init client for all actions
		try {
			String action = args[0];
			if ("-check".equalsIgnoreCase(action)) {
				doCheck(client, args);
			} else if ("-verify".equalsIgnoreCase(action)) {
				doVerify(client, args);
			} else {
				throw new Exception("unsupported action: " + action);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void doVerify(OCSPClient client, String[] args) throws Exception {
		// -verify <ocsp response>

		System.out.println("Parsing OCSPResponse: " + args[1]);
		// try full response
		OCSPResponse response = null;
		// Set only when the file fails to parse as a full response, so exactly one of the two
		// variables is non-null once the try completes.
		BasicOCSPResponse responseBytes = null;
		try {
			response = new OCSPResponse(FileUtilities.loadFromFileThrowing(args[1]));
		} catch (IOException ie) {
			System.out.println("Not a full OCSPResponse");
			System.out.println("Parsing BasicOCSPResponse: " + args[1]);
			// Fallback path: the file is read a second time and decoded as a bare basic response
			// into an object the factory creates for the basic-response type.
			responseBytes = (BasicOCSPResponse) ResponseBytes.create(OCSPExtensions.OcspResponseBasic);
			responseBytes.decodeNaked(new DerValue(FileUtilities
				.loadFromFileThrowing(args[1])));
		}
		// verify response
		if (response != null) {
			// Passing no request and no issuer makes verify skip the CertId comparison and report
			// that the responder certificate cannot be checked.
			verify(client, null, response, null);
		} else {
			verify(client, null, responseBytes, null);
		}

		System.out.println("Done");
	}

	/**
	 * Argument layout decides the mode: "-check url req.orq" (3 args) loads a request, while
	 * "-check url user.cer issuer.cer" (4 args) builds one; -debug adds one to each count.
	 */
	private static void doCheck(OCSPClient client, String[] args) throws Exception {
		// -check <ocsp url> <[request file] | [file to check] [issuer]> [-debug]

		URL url = new URL(args[1]);
		// check for debug param
		boolean isDebug = Arrays.asList(args).contains("-debug");
		// true if request already has been made
		boolean isCheckRequest = isDebug ? args.length == 4 : args.length == 3;
		// current time for debug files naming
		long currentTime = System.currentTimeMillis();
		OCSPRequest request;
		// Stays null when a request file is loaded, so the responder certificate check is skipped
		// for that mode.
		X509Certificate issuerCert = null;
		if (isCheckRequest) {
			System.out.println("Parsing request: " + args[2]);
			request = new OCSPRequest(FileUtilities
				.loadFromFileThrowing(args[2]));
		} else {
			// convert certificates and create ocsp request
			CertificateFactory cf = CertificateFactory.getInstance("X509");

			X509Certificate userCert;
			FileInputStream userIn = new FileInputStream(args[2]);
			try {
				userCert = (X509Certificate) cf.generateCertificate(userIn);
			} finally {
				userIn.close();
			}
			// check user certificate validity period
			userCert.checkValidity();

			FileInputStream issuerIn = new FileInputStream(args[3]);
			try {
				issuerCert = (X509Certificate) cf.generateCertificate(issuerIn);
			} finally {
				issuerIn.close();
			}
			// verify users certificate with provided issuer
			userCert.verify(issuerCert.getPublicKey());

			System.out.println("Creating request from given certificates");
			request = new OCSPRequest();
			request.addRequestFor(new CertId(userCert, issuerCert));
		}
		byte[] requestBytes = request.getEncoded();
		System.out.println("Request size: " + requestBytes.length);
		// saving request to file if debug mode
		if (isDebug && !isCheckRequest) {
			String outRequest = currentTime + ".orq";
			System.out.println("Saving request to file: " + outRequest);
			FileUtilities.saveToFile(outRequest, requestBytes);
		}
		// prepare request sendeder according to url protocol
		RequestSender sender;
		// The scheme picks the transport: "plain" uses PlainRequestSender and "http" uses
		// HTTPRequestSender; any other scheme, https included, throws.
		if ("plain".equalsIgnoreCase(url.getProtocol())) {
			sender = new PlainRequestSender(url);
		} else if ("http".equalsIgnoreCase(url.getProtocol())) {
			sender = new HTTPRequestSender(url);
		} else {
			throw new Exception("unsupported URL protocol: " + url.getProtocol());
		}
		System.out.println("Sending request to: " + url.toString());
		// send request and get response
		OCSPResponse response = client.sendRequest(sender, request);
		// get response bytes
		byte[] responseBytes = response.getEncoded();
		System.out.println("Response received, size: " + responseBytes.length);
		// save responses to file if debug mode
		if (isDebug) {
			String outResponse = currentTime + ".ors";
			System.out.println("Saving response to: " + outResponse);
			FileUtilities.saveToFile(outResponse, responseBytes);
		}
		// verify response
		verify(client, request, response, issuerCert);

		System.out.println("Done");
	}

	// verify full OCSP response
	private static void verify(OCSPClient client, OCSPRequest request, OCSPResponse response,
		X509Certificate issuerCert) throws Exception {
		System.out.println("Verifying OCSPResponse");
		System.out.println("Response status: " + response.responseStatusToText());
		// Status 0 is OCSP "successful", and only then are response bytes present to cast and
		// examine; other statuses stop after printing their text.
		if (response.getResponseStatus() == 0)
			verify(client, request, (BasicOCSPResponse) response.getResponseBytes(), issuerCert);
	}

	// verify only BasicOCSPResponse
	private static void verify(OCSPClient client, OCSPRequest request,
		BasicOCSPResponse responseBytes, X509Certificate issuerCert) throws Exception {
		System.out.println("Verifying BasicOCSPResponse");
		// verifying response signature
		System.out.print("Verifying response signature...");
		boolean verify = responseBytes.verifySignature();
		System.out.println(verify ? "valid" : "invalid");
		// verify requested certId and response certId if provided
		if (request != null) {
			System.out.print("Comparing CertId from request and response...");
			boolean tempRes = true;
			// Requests and single responses are paired by index, so the comparison assumes the
			// responder keeps the request order; the loop stops at the first mismatch.
			for (int i = 0; i < request.getTbs().singleRequestsSize() && tempRes; i++) {
				// compare certId's
				SingleRequest sreq = request.getTbs().getSingleRequest(i);
				SingleResponse sres = responseBytes.getTbs().getSingleResponse(i);
				if (!sreq.getCertId().equals(sres.getCertId())) {
					tempRes = false;
				}
			}
			System.out.println(tempRes ? "ok" : "failed");
		}
		// verify OCSP responder certificate
		if (issuerCert != null) {
			// Only the two codes handled below print a reason; any other failure code prints
			// nothing.
			OCSPCertStatus ocspStatus = client.verifyOCSPCert(responseBytes, issuerCert);
			if (ocspStatus.isCertValid()) {
				System.out.println("OCSP certificate is valid");
			} else {
				switch (ocspStatus.getCertStatusCode()) {
				case 184549378:
					System.out.println("OCSP certificate INVALID: nocheck extension missed");
					break;
				case 184549379:
					System.out.println("OCSP certificate INVALID: issuer invalid");
					break;
				}
			}
		} else {
			System.out.println("Cannot verify OCSP certificate status: no issuer certificate");
		}
		// for each single response
		System.out.println("Checking single responses...");
		// Every single response in the reply is checked, whether or not a request was supplied for
		// comparison.
		for (Iterator<SingleResponse> i = responseBytes.getTbs().singleResponsesIterator(); i
			.hasNext();) {
			SingleResponse response = i.next();
			CertId certId = response.getCertId();
			System.out.println("Checking single response, IssuerKeyId:"
				+ Utilities.array2hex(certId.getIssuerKeyHash()) + ", RequestedSN:"
				+ Utilities.array2hex(certId.getSerialNumber().toByteArray()));
			// verifying response timings
			System.out.println("Single response validity: from ["
				+ dateToString(response.getThisUpdate()) + "] to ["
				+ dateToString(response.getNextUpdate()) + "]");
			// Validity is judged against the current time; as the messages show, a negative result
			// means before the window and a positive one means after it.
			int res = client.checkResponseValidity(response, new Date());
			if (res == 0) {
				System.out.println("Single response valid");
			} else if (res < 0) {
				System.out.println("Single response INVALID: before");
			} else {
				System.out.println("Single response INVALID: after");
			}
			// verify certificate status: 0 - good, 1 - revoked, 2 - unknown
			CertStatus certStatus = response.getCertStatus();
			if (certStatus.getStatus() == 0) {
				System.out.println("Certificate status is: GOOD");
			} else if (certStatus.getStatus() == 1) {
				System.out.println("Certificate status is: REVOKED");
				// The cast relies on status 1 being carried by a RevokedInfo instance.
				RevokedInfo ri = (RevokedInfo) certStatus;
				System.out.println("Certificate was revoked at: " + ri.getRevocationTime());
				System.out.println("Revocation reason code: "
					+ ri.getRevocationReason().getReasonCode());
			} else if (certStatus.getStatus() == 2) {
				System.out.println("Certificate status is: UNKNOWN");
			} else {
				System.err.println("Invalid certificate status");
			}
		}
	}

	private static String dateToString(Date date) {
		// nextUpdate may be absent from a response, and in that case "null" is printed instead of
		// a date.
		if (date == null)
			return "null";
		return sdf.format(date);
	}

	/**
	 * Also documents the tolerance system property, which widens the thisUpdate and nextUpdate
	 * acceptance window by at most 3600 seconds each.
	 */
	private static void printUsage() {
		System.out.println("usage: OCSPClientTool <action> [args]");
		System.out.println("Actions:");
		System.out.println("\t-check <ocsp url> <certificate to check> <issuer certificate> [-debug]");
		System.out.println("\t-check <ocsp url> <ocsp request> [-debug]");
		System.out.println("\t-verify <ocsp response|ocsp response basic>");
		System.out.println("Optional args:");
		System.out.println("\t-debug - saves request and responses to files");
		System.out.println("Java opts:");
		System.out
			.println("\t-Dby.peltelin.cryto.ocsp.tolerance=this,next - specifies tolerance (for thisUpdate and nextUpdate) period for response acceptance in seconds (each value must not be greater than 3600)");
	}
}
