/*
 * Keeps the posters that receive events from the shared proxy in line with the latest offer
 * config. After injection it lists the Google Analytics and conversion posters as candidates,
 * gives the proxy an empty list and checks that the Google Analytics class resolves. On each
 * offerConfigUpdated call it compares the new config's telemetry streams with the previous
 * config's. When they differ, it initialises each candidate that the config activates and swaps
 * that list into the proxy. Callers log through the proxy from getAnalyticsPoster or
 * getOfferGuiTelemetryHandler, so a swap redirects their later events.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

// The GoogleAnalytics instance is obtained through reflection so that a missing
//   Google Play Services dependency is reported with a clear error.
// The activated posters are handed to the "Proxy", which forwards all events to them.
@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    @RootContext
    Context rootContext;

    @Bean
    AnalyticsPosterProxy posterProxy;

    @Bean(ConversionAnalyticsPoster.class)
    AnalyticsPoster conversionAnalyticsPoster;

    @Bean(GoogleAnalyticsPoster.class)
    AnalyticsPoster googleAnalyticsPoster;

    @Bean(ConversionControllerImpl.class)
    ConversionController conversionController;

    @Bean
    UuidManager uuidManager;

    /**
     * Null until the first config arrives, so the first offerConfigUpdated call always builds
     * streams.
     */
    OfferConfig currentOfferConfig;
    /**
     * Candidates in a fixed order, Google Analytics first; activated posters keep this order in
     * the proxy.
     */
    List<AnalyticsPoster> allTelemetryStreams;

    /**
     * AnalyticsPostController_ runs this hook before checkGoogleAnalyticsAvailability.
     */
    @AfterInject
    void afterInject() {
        allTelemetryStreams = new ArrayList<AnalyticsPoster>(2);
        allTelemetryStreams.add(googleAnalyticsPoster);
        allTelemetryStreams.add(conversionAnalyticsPoster);
        // Empty rather than null, so until a config arrives proxy events reach no poster and
        // logSessionStartEventWithData does not take its null branch.
        posterProxy.setPosterImplementations(new ArrayList<AnalyticsPoster>(0));
    }

    /**
     * The instance it gets is discarded. The call is there so that a missing Google Analytics
     * class raises VeltenoDependencyException while the bean is being built.
     */
    @AfterInject
    void checkGoogleAnalyticsAvailability() {
        createGoogleAnalyticsInstance();
    }

    private GoogleAnalytics createGoogleAnalyticsInstance() {
        // Every reflection failure, including getInstance itself throwing, maps to the same
        // VeltenoDependencyException.
        try {
            Class<?> c = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
            Method m = c.getMethod("getInstance", Context.class);
            // getInstance is static, so invoke gets null as its target and rootContext as its only
            // argument.
            return (GoogleAnalytics) m.invoke(null, rootContext);

        } catch (ClassNotFoundException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);

        } catch (NoSuchMethodException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);

        } catch (IllegalAccessException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);

        } catch (InvocationTargetException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. " +
                    "Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
        }
    }


    /**
     * Both getters return the same proxy, so events sent through either reach whichever posters
     * are currently active.
     */
    public AnalyticsPoster getAnalyticsPoster() {
        return posterProxy;
    }

    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
        return posterProxy;
    }


    // ===========================================================================
    // Activate Telemetry Streams
    // ===========================================================================

    @Override
    public void offerConfigUpdated(OfferConfig offerConfig) {
        // When there is a previous config, the stream lists are compared with equals. A null
        // offerConfig throws NullPointerException on either branch.
        if (currentOfferConfig != null &&
                currentOfferConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
            // Just update the currentOfferConfig
            currentOfferConfig = offerConfig;

        } else {
            // We need to initialise through a new set of Telemetry streams
            currentOfferConfig = offerConfig;
            // currentOfferConfig is assigned before this call because the Google Analytics poster
            // is initialised from that field, not from the parameter.
            List<AnalyticsPoster> telemetryStreams = initialiseTelemetryStreams(offerConfig);
            // This replaces the proxy's list reference, so posters that were dropped get no
            // further events from the proxy.
            posterProxy.setPosterImplementations(telemetryStreams);
        }
    }

    private List<AnalyticsPoster> initialiseTelemetryStreams(OfferConfig offerConfiguration) {
        // Sized for every candidate. Only activated posters are added, in candidate order.
        List<AnalyticsPoster> supportedTelemetryStreams = new ArrayList<AnalyticsPoster>(allTelemetryStreams.size());

        OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig ["
                + offerConfiguration.getTelemetryStreams() + "]");

        // Example: a config that activates only the conversion stream yields a one-element list
        // holding the conversion poster, initialised with conversionController and the proxy.
        for (AnalyticsPoster poster : allTelemetryStreams) {
            if (poster.isActivatedByOfferConfig(offerConfiguration)) {
                supportedTelemetryStreams.add(poster);

                // Initialise the poster
                if (poster instanceof ConversionAnalyticsPoster) {
                    ((ConversionAnalyticsPoster) poster).init(conversionController, posterProxy);

                } else if (poster instanceof GoogleAnalyticsPoster) {
                    // A new lookup per initialisation. Its failure surfaces as
                    // VeltenoDependencyException, while any failure inside init becomes
                    // IllegalStateException.
                    GoogleAnalytics ga = createGoogleAnalyticsInstance();
                    // Any exception here escapes before setPosterImplementations runs, so the
                    // proxy keeps its previous list.
                    try {
                        ((GoogleAnalyticsPoster) poster).init(currentOfferConfig, rootContext, ga);

                    } catch (Throwable t) {
                        throw new IllegalStateException("Failed to initialise GoogleAnalyticsPoster", t);
                    }
                }
            }
        }
        return supportedTelemetryStreams;
    }
}
