/*
 * Downloads offer images over HTTP with a cap on how many run at once, and reports each outcome to
 * a weakly held result handler on the main thread. Callers queue checked requests, and both
 * queueing and every finished download walk the queue from its head. Each walk flags up to
 * maxConcurrentDownloads entries as processing and starts any not yet started on a background
 * thread. A download makes at most two attempts, reads the whole body and takes its cache expiry
 * from the Cache-Control header. It then posts success or failure to the handler, removes its
 * entry and walks the queue again so the next waiting image starts.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Default implementation of the {@link OfferImageDownloadController} interface.
 * Notifies interested parties that images have been downloaded via the
 * {@link OfferImageDataClientResultHandler}.
 * <p/>
 * Retries on failure.
 */
@EBean
public class OfferImageDownloadControllerImpl implements OfferImageDownloadController {
	/** How long to cache offer images for, by default */
	public static final Long DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.HOURS.toMillis(24);

	/**
	 * Injected by AndroidAnnotations with the bean's root context; used here only to reach the
	 * main looper when posting results.
	 */
	@RootContext
	Context context;

	/**
	 * Shared between the calling thread and background downloads, hence a concurrent queue; an
	 * entry stays here from queueing until its download finishes, so the entries at the head are
	 * the ones in flight.
	 */
	private final Queue<ImageDownloadResourceDetails> requestQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Held weakly so this controller does not keep the handler alive; it starts as an empty
	 * reference, so results that arrive before setResultHandler are only logged.
	 */
	private WeakReference<OfferImageDataClientResultHandler> resultHandler = new WeakReference<>(null);

	/**
	 * Read on every queue walk; with 0 or a negative value the walk breaks before the first entry
	 * and nothing is downloaded.
	 */
	private int maxConcurrentDownloads = 1;


	@Override
	public void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails) {
		// Each field checked here is later used for the URL, the log or the handler callbacks, so
		// bad input is rejected before it can reach the queue.
		if (imageDownloadResourceDetails == null) {
			throw new IllegalArgumentException("Invalid image download object");
		}
		if (imageDownloadResourceDetails.getOfferId() == null) {
			throw new IllegalArgumentException("Invalid offer id for image download object");
		}
		if (imageDownloadResourceDetails.getImageUrl() == null || imageDownloadResourceDetails.getImageUrl().isEmpty()) {
			throw new IllegalArgumentException("Invalid image url for image download object");
		}
		if (imageDownloadResourceDetails.getImageName() == null || imageDownloadResourceDetails.getImageName().isEmpty()) {
			throw new IllegalArgumentException("Invalid image name for image download object");
		}

		// add image download object to the queue
		OffersLog.d("Offers", "Queueing image download for offer: " + imageDownloadResourceDetails.getOfferId());
		OffersLog.d("Offers", "Image url: " + imageDownloadResourceDetails.getImageUrl());
		// Enqueued before the walk so that this same walk can pick the entry up.
		requestQueue.add(imageDownloadResourceDetails);

		// start downloading the image
		checkForAnymoreImagesToBeDownloaded();
	}

	@Override
	public void setResultHandler(OfferImageDataClientResultHandler resultHandler) {
		this.resultHandler = new WeakReference<>(resultHandler);
	}

	@Override
	public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
		this.maxConcurrentDownloads = maxConcurrentDownloads;
	}

	// checks for any images awaiting download and starts downloading them if necessary
	private void checkForAnymoreImagesToBeDownloaded() {
		OffersLog.d("Offers", "Checking for any more images to download...");

		try {
			// walk the queue, starting downloads for items that aren't being processed yet
			int processingCount = 0;
			// The iterator is weakly consistent, so entries removed by downloads finishing during
			// the walk raise no exception. Example with a maximum of 2 and entries A (in flight),
			// B and C: A counts 1, B is flagged, started and counts 2, and the walk stops before
			// C, which starts only when A or B finishes and walks again.
			for (ImageDownloadResourceDetails imageDownloadResourceDetails : requestQueue) {
				// if we're already at maximum concurrent downloads then stop
				if (processingCount >= maxConcurrentDownloads) {
					break;
				}

				// if we're the first thread for this one then start it downloading
                if (imageDownloadResourceDetails.getProcessing().compareAndSet(false, true)) {
					// Only the walk that flips the flag from false to true reaches this call, so
					// overlapping walks from different threads do not start the same entry twice.
					downloadImageDataForOffer(imageDownloadResourceDetails);
					processingCount++;
				} else {
					// image is already being downloaded so it counts towards the
					// processingCount value
					processingCount++;
				}
			}
		} catch (Throwable t) {
			// A failure during the walk is only logged; entries already flagged keep downloading.
			OffersLog.e("Offers", "Exception occurred when trying to determine any other images to download: " + t);
		}
	}

	/** Downloads the given <code>imageUrl</code> via HTTP GET on a background thread.
	 * The client is notified of success or failure via the result handler set via
	 * {@link #setResultHandler(OfferImageDataClientResultHandler)}. */
	@Background
	public void downloadImageDataForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails) {
		if (imageDownloadResourceDetails == null) {
			throw new IllegalArgumentException("Null ImageDownloadResourceDetails");
		}

		// The finally block runs on every path out of this try, so a finished entry always leaves
		// the queue and frees its slot before the next walk.
		try {
			OffersLog.d("Offers", "Downloading image data for offer with id " + imageDownloadResourceDetails.getOfferId()
					+ " from: " + imageDownloadResourceDetails.getImageUrl());
			// A result counts as success only with non-null image data; a zero-length body gives
			// an empty array, which still counts as success.
			ImageDownloadResult result = doDownloadImageDataForOffer(imageDownloadResourceDetails.getImageUrl());
			if (result != null && result.imageData != null) {
				onImageDownloadComplete(imageDownloadResourceDetails, result);
			} else {
				onImageDownloadFailed(imageDownloadResourceDetails);
			}
		} catch (Throwable t) {
			OffersLog.d("Offers", "Exception thrown when trying to download images" + t);
			// The handler is notified before the entry is removed in the finally block.
			onImageDownloadFailed(imageDownloadResourceDetails);
		} finally {
			// remove this item from the queue
			requestQueue.remove(imageDownloadResourceDetails);

			// check in case we need to pick up any extra items to download
			checkForAnymoreImagesToBeDownloaded();
		}
	}

	private ImageDownloadResult doDownloadImageDataForOffer(
			String imageUrlString) {

		if (imageUrlString == null || imageUrlString.isEmpty()) {
			throw new IllegalArgumentException("No image name (url) supplied");
		}

		ImageDownloadResult result = null;
		int attemptCount = 1;
		// attemptCount starts at 1 and is pre-incremented in the condition, so the body runs at
		// most twice: after the first try 2 < 3 allows a retry, after the second 3 < 3 ends the
		// loop. A throwable from an attempt, including an invalid URL, is logged and leaves result
		// unchanged, so another attempt follows.
		do {
			try {
				result = attemptDownloadImageDataForOfferFromUrl(imageUrlString);
			} catch (Throwable t) {
				OffersLog.e("Offers", "Error downloading image data (attempt "
						+ (attemptCount + 1) + ") from: " + imageUrlString + " " + t);
			}
		} while (++attemptCount < 3 && (result == null || result.imageData == null));

		// After both attempts this may be null or hold null data; the caller reports either as a
		// failure.
		return result;
	}

	private void onImageDownloadComplete(
			ImageDownloadResourceDetails imageDownloadResourceDetails,
			ImageDownloadResult imageDownloadResult) {
		try {
			OffersLog.d("Offers", "Image download complete [URL "
					+ imageDownloadResourceDetails.getImageUrl() + "]");

			// Copied into a final local so the runnable holds a strong reference and the handler
			// cannot be collected between this check and the posted call.
			final OfferImageDataClientResultHandler resultHandler = this.resultHandler
					.get();
			if (resultHandler != null) {
				OffersLog.d("Offers",
						"Informing handler of image download finished");

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						resultHandler.imageDownloaded(imageDownloadResourceDetails.getOfferId(), imageDownloadResult.imageData, imageDownloadResourceDetails.getImageUrl(), imageDownloadResourceDetails.getImageName(), imageDownloadResult.cacheExpiryTime);
					}
				};
				// The callback runs on the main looper's thread; this background thread returns
				// without waiting for it.
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(runnable);
			} else {
				OffersLog.d("Offers",
						"Handler not available after image download completion");
			}
		} catch (Throwable t) {
			// Only errors while preparing or posting are caught here; an exception inside the
			// posted runnable is thrown on the main thread instead.
			OffersLog.e("Offers", "Error occurred whilst calling imageDownloaded: " + t);
		}
	}

	/**
	 * Same path as onImageDownloadComplete, but calls imageDownloadFailed with only the
	 * identifying fields, since there is no data to pass.
	 */
	private void onImageDownloadFailed(
			final ImageDownloadResourceDetails imageDownloadResourceDetails) {
		try {
			OffersLog.d("Offers", "Image download complete [URL "
					+ imageDownloadResourceDetails.getImageUrl() + "]");

			final OfferImageDataClientResultHandler resultHandler = this.resultHandler
					.get();
			if (resultHandler != null) {
				OffersLog.d("Offers",
						"Informing handler of image download finished");

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						resultHandler.imageDownloadFailed(imageDownloadResourceDetails.getOfferId(), imageDownloadResourceDetails.getImageUrl(), imageDownloadResourceDetails.getImageName());
					}
				};
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(runnable);
			} else {
				OffersLog.d("Offers",
						"Handler not available after image download completion");
			}
		} catch (Throwable t) {
			OffersLog.e("Offers", "Error occurred whilst calling imageDownloaded: " + t);
		}
	}

	private ImageDownloadResult attemptDownloadImageDataForOfferFromUrl(String imageUrlString) throws IOException {
		URL imageUrl = null;
		try {
			imageUrl = new URL(imageUrlString);
		} catch (MalformedURLException e) {
			// Unchecked, so it leaves this method despite the IOException signature and is caught
			// by the Throwable handler in doDownloadImageDataForOffer.
			throw new IllegalArgumentException("Invalid URL in offer data: " + imageUrlString, e);
		}

		URLConnection urlConnection = imageUrl.openConnection();
		// getContentLength returns -1 when the length is unknown, which readImageData treats as
		// reading to the end of the stream.
		int length = urlConnection.getContentLength();
		// Read before the body; determineCacheExpiry does not throw, so a bad header never fails
		// the download.
		Long cacheExpiryTime = determineCacheExpiry(urlConnection);

		byte[] buffer = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(urlConnection.getInputStream());
			buffer = readImageData(dis, length);
		} catch (IOException e) {
			// An IOException from opening or reading the stream, including a body shorter than its
			// declared length, returns null, which the retry loop treats as a failed attempt.
			OffersLog.e("Offers", "Error reading stream: " + e);
			return null;
		} finally {
			// Closes the stream whether reading succeeded or not; a failed close is only logged.
			if (dis != null) {
				try {
					dis.close();
				} catch (Throwable t) {
					OffersLog.e("Offers", "Failed to close data input stream: " + t);
				}
			}
		}

		return new ImageDownloadResult(buffer, cacheExpiryTime);
	}

	// reads the image data, up to the declared length when known, or to the end of the stream otherwise
	private byte[] readImageData(DataInputStream dis, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// Example: a declared length of 10000 reads up to 8192 bytes, then at most 1808; a length
		// of -1 sets the limit to Long.MAX_VALUE, so reading goes on until read returns -1.
		long remaining = length >= 0 ? length : Long.MAX_VALUE;
		int read;
		// The min keeps each request within both the chunk and the bytes still expected, so the
		// int cast stays in range and a declared length is never overread.
		while (remaining > 0 && (read = dis.read(chunk, 0, (int) Math.min(chunk.length, remaining))) != -1) {
			out.write(chunk, 0, read);
			remaining -= read;
		}
		// Only a declared length can come up short: if the stream ends with 1000 of 10000 bytes
		// unread, this throws. A length of 0 skips the loop and returns an empty array.
		if (length >= 0 && remaining > 0) {
			throw new EOFException("Unexpected end of image data");
		}
		return out.toByteArray();
	}

	/** Extracts the cache-control header and determines the offer image expiry time based upon it.
	 * <p/>
	 * Falls back to {@value #DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS} millis on error. */
	Long determineCacheExpiry(URLConnection urlConnection) {
		try {
			String cacheControlHeader = urlConnection.getHeaderField("Cache-Control");
			// A missing header is passed on as null; only a throwable from reading or parsing
			// switches to the 24-hour default.
			return HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(cacheControlHeader);
		} catch (Throwable t) {
			OffersLog.w("Offers", "Failed to obtain cache expiry time from cache-control header: " + t);

			return DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS;
		}
	}

	/**
	 * Pairs the body bytes with the expiry time from the same response so both reach the handler
	 * together.
	 */
	private final class ImageDownloadResult {
		private final Long cacheExpiryTime;
		private final byte[] imageData;

		public ImageDownloadResult(byte[] imageData, Long cacheExpiryTime) {
			this.cacheExpiryTime = cacheExpiryTime;
			this.imageData = imageData;
		}
	}
}
