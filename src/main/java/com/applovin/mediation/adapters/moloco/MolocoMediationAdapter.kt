/*
 * Bridges MAX mediation calls to the Moloco SDK for banner and leader, native, interstitial and
 * rewarded ads. initialize starts Moloco and sets a process-wide flag; each load method checks
 * that flag, applies privacy settings, creates a Moloco ad for the placement id and hands it to
 * one of three sub-adapters. When the OFFICIAL_ADAPTER system property is true, a bid token is
 * fetched before that hand-off. Listener factories turn Moloco load and show callbacks into the
 * matching MAX listener calls, mapping Moloco error codes through toMaxErrorCode. Interstitial and
 * rewarded ads share one fullscreen sub-adapter, so each show relies on an earlier load on the
 * same instance, while banners and native ads go through a single loadAndShow call.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.applovin.ApplovinBannerAdAdapter
import com.moloco.sdk.adapter.applovin.ApplovinFullscreenAdAdapter
import com.moloco.sdk.adapter.applovin.ApplovinNativeAdAdapter
import com.moloco.sdk.adapter.applovin.Version
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the four MAX adapter interfaces on one object. Mode and sub-adapters are fixed per
 * instance at construction, while the Moloco initialization state lives in the companion and is
 * shared by every instance in the process.
 */
class MolocoMediationAdapter(applovinSdk: AppLovinSdk) :
    MediationAdapterBase(applovinSdk),
    MaxAdViewAdapter,
    MaxInterstitialAdapter,
    MaxRewardedAdapter,
    MaxNativeAdAdapter {

    /**
     * One logger is shared by this class and all three sub-adapters; its TAG and isDebugBuild
     * values feed every MolocoLogger.adapter call below.
     */
    private val logger = AdapterLogger(TAG, false)
    /**
     * Read once per instance from the JVM system properties. toBoolean yields true only for "true"
     * in any letter case, so a missing property or any other value selects the custom path for
     * privacy source, bid tokens and mediation type.
     */
    private val officialMode = System.getProperty("OFFICIAL_ADAPTER", "false").toBoolean()
    /**
     * Display manager string handed to every sub-adapter: "applovin_mediation" in official mode,
     * otherwise the DISPLAY_MANAGER constant.
     */
    private val displayManager =
        if (officialMode) "applovin_mediation" else DISPLAY_MANAGER
    /**
     * Captured once at construction and passed to each sub-adapter as it stood then.
     */
    private val userId = applovinSdk.userIdentifier
    /**
     * Used for both MAX BANNER and LEADER loads; onDestroy tears it down together with the native
     * and fullscreen sub-adapters.
     */
    private val bannerAdAdapter =
        ApplovinBannerAdAdapter(logger, userId, displayManager, SDK_VERSION)
    private val nativeAdAdapter =
        ApplovinNativeAdAdapter(logger, userId, displayManager, SDK_VERSION)
    /**
     * Shared by interstitial and rewarded ads. The load methods hand it the created ad, but the
     * show methods pass only a format and a listener, so a show depends on an earlier load through
     * this same adapter instance.
     */
    private val fullscreenAdAdapter =
        ApplovinFullscreenAdAdapter(logger, userId, displayManager, SDK_VERSION)

    companion object {
        const val TAG = "ApplovinAdapter"
        // Set as the tag of the native media view in prepareMaxNativeAdBuilder, so that view can
        // be located with View.findViewWithTag.
        const val MEDIA_VIEW_TAG = "native_ad_media_view"
        private const val DISPLAY_MANAGER = "MOLOCO_SDK_MAX"
        // Evaluated once when the companion is initialized and given unchanged to each
        // sub-adapter.
        private val SDK_VERSION = Version.getApplovinSdkVersion()

        // Process-wide, set only after Moloco reports SUCCESS. While it is false every load method
        // fails at once with a not-initialized error; once it is true, initialize reports success
        // without calling Moloco again. A failed initialization leaves it false, so a later
        // initialize call tries again.
        private val isMolocoSdkInitialized = AtomicBoolean(false)

        // Builds, but does not throw, a Throwable naming the unexpected listener. The fullscreen
        // listeners pass it to MolocoLogger.error, so a listener that is neither interstitial nor
        // rewarded is logged instead of crashing the callback.
        private val UnexpectedListenerThrowable = { listener: Any? ->
            Throwable("Unexpected listener type: $listener")
        }

        /**
         * Transform from ErrorType to the MaxAdapterError
         */
        private fun MolocoAdError.ErrorType.toMaxErrorCode(): MaxAdapterError {
            // Keyed on the numeric Moloco code, not the enum constant, so several codes can share
            // one MAX error and any code not listed falls to UNSPECIFIED. Being an extension on
            // ErrorType, it is called directly on constants such as AD_LOAD_FAILED_SDK_NOT_INIT
            // when the adapter itself rejects a load.
            val maxError = when (this.errorCode) {
                1002, 4000 -> MaxAdapterError.INVALID_CONFIGURATION
                2000 -> MaxAdapterError.NO_FILL
                2001 -> MaxAdapterError.NOT_INITIALIZED
                2003 -> MaxAdapterError.TIMEOUT
                2004 -> MaxAdapterError.INVALID_LOAD_STATE
                2005 -> MaxAdapterError.SERVER_ERROR
                3001 -> MaxAdapterError.AD_NOT_READY
                3000, 3003 -> MaxAdapterError.AD_DISPLAY_FAILED
                3002 -> MaxAdapterError.BAD_REQUEST
                3004 -> MaxAdapterError.WEBVIEW_ERROR
                else -> MaxAdapterError.UNSPECIFIED
            }
            // Keeps both views of the failure: MAX's own code and message first, then Moloco's
            // errorCode and description as the third-party code and message. For example, a type
            // whose code is 2000 yields NO_FILL's code and message, together with 2000 and that
            // type's description.
            return MaxAdapterError(
                maxError.errorCode,
                maxError.errorMessage,
                errorCode,
                description
            )
        }
    }

    /**
     * Reports the outcome to MAX only through onCompletionListener, either immediately when an
     * earlier call already succeeded or later from Moloco's completion callback.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initializing adapter, isOfficial: $officialMode")

        // The already-initialized branch and the success callback both report INITIALIZED_SUCCESS
        // through this one lambda, with a null message.
        val notifySdkIsInitialized = {
            onCompletionListener.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null
            )
        }

        // An earlier success on this or any other adapter instance is enough; the Moloco SDK is
        // then not touched at all.
        if (isMolocoSdkInitialized.get()) {
            // Moloco SDK is already initialized
            notifySdkIsInitialized()
        } else {
            val serverParams = parameters.serverParameters
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization start, server params: ${serverParams}")

            // The app key comes from the "app_id" server parameter; when that key is absent, the
            // null default is passed straight into MolocoInitParams.
            val molocoAppKey = serverParams.getString("app_id", null)
            // The activity is passed as the applicationContext, and MediationInfo("MAX") is
            // attached only in official mode, with null otherwise.
            Moloco.initialize(
                MolocoInitParams(
                    applicationContext = activity,
                    appKey = molocoAppKey,
                    mediationInfo = if (officialMode) MediationInfo("MAX") else null
                )
            ) { molocoInitStatus ->
                val description = molocoInitStatus.description
                // Only Initialization.SUCCESS counts; any other status reports INITIALIZED_FAILURE
                // with Moloco's description as the message and leaves the shared flag false.
                if (molocoInitStatus.initialization == Initialization.SUCCESS) {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization success. $description")
                    // The flag is set before MAX is notified, so a load that MAX starts in
                    // response to this success already passes the isMolocoSdkInitialized check.
                    isMolocoSdkInitialized.set(true)
                    notifySdkIsInitialized()
                } else {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $description")
                    onCompletionListener.onCompletion(
                        MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                        description
                    )
                }
            }
        }
    }

    /**
     * Destroys all three sub-adapters regardless of which ad formats this instance actually
     * served.
     */
    override fun onDestroy() {
        bannerAdAdapter.destroy()
        nativeAdAdapter.destroy()
        fullscreenAdAdapter.destroy()
    }

    /**
     * Runs before each load and pushes consent, age restriction and do-not-sell flags into
     * MolocoPrivacy. In official mode the values come from the app-wide AppLovinPrivacySettings
     * for the given context; otherwise they come from this ad response's parameters.
     */
    private fun setPrivacy(parameters: MaxAdapterResponseParameters, context: Context) {
        /**
         * For official mode, MolocoPrivacy is set from AppLovinPrivacySettings.
         */
        val isUserConsent =
            if (officialMode) AppLovinPrivacySettings.hasUserConsent(context)
            else parameters.hasUserConsent()

        val isAgeRestrictedUser =
            if (officialMode) AppLovinPrivacySettings.isAgeRestrictedUser(context)
            else parameters.isAgeRestrictedUser()

        val isDoNotSell =
            if (officialMode) AppLovinPrivacySettings.isDoNotSell(context)
            else parameters.isDoNotSell()

        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "[AppLovinAdapter] Setting privacy settings: isUserConsent: $isUserConsent, isAgeRestrictedUser: $isAgeRestrictedUser, isDoNotSell: $isDoNotSell"
        )

        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                isUserConsent = isUserConsent,
                isAgeRestrictedUser = isAgeRestrictedUser,
                isDoNotSell = isDoNotSell,
            )
        )
    }

    // region MaxAdViewAdapter (Banner & Leader)
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener
    ) {
        // Checked before any other work, so without a completed initialization the load fails with
        // AD_LOAD_FAILED_SDK_NOT_INIT mapped to MAX, and no privacy settings are applied.
        if (!isMolocoSdkInitialized.get()) {
            listener.onAdViewAdLoadFailed(MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT.toMaxErrorCode())
            return
        }

        // The activity serves both as the context for the official-mode privacy lookup and as the
        // context handed to the sub-adapter.
        val context: Context = activity
        setPrivacy(parameters, context)
        // The Moloco format stays BANNER for both MAX BANNER and LEADER; only the creation call
        // below differs.
        val adFormatTypeBanner = AdFormatType.BANNER
        val adLoadKey = parameters.thirdPartyAdPlacementId
        // LEADER creates a tablet banner and BANNER a standard banner. Any other MAX format, or a
        // null from either Moloco factory, leaves createdBanner null, and the load fails with
        // SDK_INVALID_CONFIGURATION.
        val createdBanner = when (adFormat) {
            MaxAdFormat.LEADER -> Moloco.createBannerTablet(adLoadKey)
            MaxAdFormat.BANNER -> Moloco.createBanner(adLoadKey)
            else -> null
        }

        if (createdBanner == null) {
            // Validate banner creation
            listener.onAdViewAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
        } else {
            // Official mode first asks Moloco for a bid token and loads only inside that callback,
            // with MediationType.MAX_OFFICIAL and the token as bidResponse; a token error fails
            // the load with that error mapped to MAX. Custom mode loads at once with
            // MediationType.CUSTOM and no bid response.
            if (officialMode) {
                // Request bidToken from Moloco SDK
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatTypeBanner.toTitlecase()} Official adapter, loading bidToken")
                Moloco.getBidToken { bidToken, errorType ->
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatTypeBanner.toTitlecase()} Fetched bidToken with error: $errorType")
                    if (errorType != null) {
                        listener.onAdViewAdLoadFailed(errorType.toMaxErrorCode())
                    } else {
                        // loadAndShow receives both a load listener and a show listener, so this
                        // one call covers the load result and the banner's later display, click
                        // and hide events.
                        bannerAdAdapter.loadAndShow(
                            adLoadKey = adLoadKey,
                            adFormatType = adFormatTypeBanner,
                            ad = createdBanner,
                            context = context,
                            adLoadListener = createAdViewAdLoadListener(
                                adFormatType = adFormatTypeBanner,
                                listener = listener,
                                bannerAd = createdBanner,
                            ),
                            adShowListener = createAdViewAdShowListener(
                                adFormatType = adFormatTypeBanner,
                                listener = listener,
                            ),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidResponse = bidToken,
                        )
                    }
                }
            } else {
                // Same call as in the official branch, except for the mediation type and the
                // absent bidResponse.
                bannerAdAdapter.loadAndShow(
                    adLoadKey = adLoadKey,
                    adFormatType = adFormatTypeBanner,
                    ad = createdBanner,
                    context = context,
                    adLoadListener = createAdViewAdLoadListener(
                        adFormatType = adFormatTypeBanner,
                        listener = listener,
                        bannerAd = createdBanner,
                    ),
                    adShowListener = createAdViewAdShowListener(
                        adFormatType = adFormatTypeBanner,
                        listener = listener,
                    ),
                    mediationType = MediationType.CUSTOM,
                )
            }
        }
    }

    /**
     * Reports banner load results to MAX. On success, the Banner created in loadAdViewAd is handed
     * over as the view, not the MolocoAd that the callback receives.
     */
    private fun createAdViewAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener,
        bannerAd: Banner,
    ): AdLoad.Listener {
        return object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(
                    logger.TAG,
                    logger.isDebugBuild,
                    "${adFormatType.toTitlecase()} successfully loaded"
                )
                // The cast relies on the Moloco Banner being an Android View.
                listener.onAdViewAdLoaded(bannerAd as View)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(
                    logger.TAG,
                    logger.isDebugBuild,
                    "${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError"
                )
                // Failures go through toMaxErrorCode, so MAX sees its own code plus Moloco's code
                // and description.
                listener.onAdViewAdLoadFailed(molocoAdError.errorType.toMaxErrorCode())
            }
        }
    }

    /**
     * Maps the banner's show lifecycle one to one onto the MAX ad view callbacks: displayed,
     * display failed, hidden and clicked.
     */
    private fun createAdViewAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener
    ): BannerAdShowListener {
        return object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onAdViewAdDisplayed()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // Unlike the fullscreen show listener, the banner forwards Moloco's mapped error
                // rather than a fixed AD_DISPLAY_FAILED.
                listener.onAdViewAdDisplayFailed(molocoAdError.errorType.toMaxErrorCode())
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onAdViewAdHidden()
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onAdViewAdClicked()
            }
        }
    }
    //endregion

    //region MaxNativeAdAdapter
    private enum class NativeAdTemplate {
        /**
         * Chosen from the "template" server parameter in loadNativeAd. It decides the Moloco
         * format type, which image fills the media view when there is no video, and which click
         * handler that image uses.
         */
        SMALL, MEDIUM
    }

    override fun loadNativeAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxNativeAdAdapterListener,
    ) {
        // Native loads check initialization, then the template, and only then apply privacy, so a
        // load rejected for its template never touches MolocoPrivacy.
        if (!isMolocoSdkInitialized.get()) {
            listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT.toMaxErrorCode())
            return
        }

        // Determine template type
        val template =
            when {
                // Case-insensitive substring match with "small" tested first: "small_template_1"
                // gives SMALL, "Medium_Template" gives MEDIUM, and a value containing both words
                // still gives SMALL. A missing parameter reads as "" and matches neither.
                BundleUtils.getString(
                    "template",
                    "",
                    parameters.serverParameters
                ).contains("small", ignoreCase = true) -> NativeAdTemplate.SMALL

                BundleUtils.getString(
                    "template",
                    "",
                    parameters.serverParameters
                ).contains("medium", ignoreCase = true) -> NativeAdTemplate.MEDIUM

                else -> {
                    // Logs the rejected value and fails the load with SDK_INVALID_CONFIGURATION;
                    // the return below leaves loadNativeAd itself, not just the when expression.
                    MolocoLogger.adapter(
                        logger.TAG,
                        logger.isDebugBuild,
                        "Native ad invalid template " + BundleUtils.getString(
                            "template",
                            "",
                            parameters.serverParameters
                        )
                    )
                    listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
                    return
                }
            }

        val context: Context = activity
        setPrivacy(parameters, context)

        // Update the AdFormatType according to template
        val adFormatType =
            if (template == NativeAdTemplate.SMALL)
                // SMALL maps to NATIVE_SMALL_IMAGE; MEDIUM, the only other value that can reach
                // here, maps to NATIVE_MEDIUM_IMAGE.
                AdFormatType.NATIVE_SMALL_IMAGE
            else
                AdFormatType.NATIVE_MEDIUM_IMAGE
        val adLoadKey = parameters.thirdPartyAdPlacementId
        // A null from the Moloco factory for this placement id fails the load with
        // SDK_INVALID_CONFIGURATION.
        val createdAd = Moloco.createNativeAd(adLoadKey)
        if (createdAd == null) {
            listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
        } else {
            // Same official and custom split as for banners. Official mode waits for a bid token
            // and loads with MAX_OFFICIAL and that token; custom mode loads at once with CUSTOM.
            // Here only a token error is logged.
            if (officialMode) {
                // Request bidToken from Moloco SDK
                Moloco.getBidToken { bidToken, errorType ->
                    if (errorType != null) {
                        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Fetched bidToken with error: $errorType")
                        listener.onNativeAdLoadFailed(errorType.toMaxErrorCode())
                    } else {
                        // The created NativeAdForMediation goes both to the sub-adapter and to the
                        // load listener, which reads its assets once the load succeeds.
                        nativeAdAdapter.loadAndShow(
                            adLoadKey = adLoadKey,
                            adFormatType = adFormatType,
                            ad = createdAd,
                            context = context,
                            adLoadListener = createNativeAdLoadListener(
                                context = context,
                                adFormatType = adFormatType,
                                listener = listener,
                                template = template,
                                nativeAd = createdAd,
                            ),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidResponse = bidToken,
                        )
                    }
                }
            } else {
                nativeAdAdapter.loadAndShow(
                    adLoadKey = adLoadKey,
                    adFormatType = adFormatType,
                    ad = createdAd,
                    context = context,
                    adLoadListener = createNativeAdLoadListener(
                        context = context,
                        adFormatType = adFormatType,
                        listener = listener,
                        template = template,
                        nativeAd = createdAd,
                    ),
                    mediationType = MediationType.CUSTOM,
                )
            }
        }
    }

    /**
     * On success, builds the MAX native ad from the same NativeAdForMediation passed in here, not
     * from the MolocoAd that the callback receives, and gives null as the extra info to
     * onNativeAdLoaded.
     */
    private fun createNativeAdLoadListener(
        context: Context,
        adFormatType: AdFormatType,
        listener: MaxNativeAdAdapterListener,
        template: NativeAdTemplate,
        nativeAd: NativeAdForMediation
    ): AdLoad.Listener {
        return object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} successfully loaded")
                val maxNativeAdBuilder = prepareMaxNativeAdBuilder(nativeAd, context, template)
                // The impression is reported when the publisher renders the ad, in
                // prepareForInteraction, not at load time.
                listener.onNativeAdLoaded(
                    MolocoMaxNativeAd(nativeAd, maxNativeAdBuilder, listener),
                    null
                )
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError")
                // The Moloco error is mapped through toMaxErrorCode before MAX sees it.
                listener.onNativeAdLoadFailed(molocoAdError.errorType.toMaxErrorCode())
            }
        }
    }

    /**
     * Copies each optional text asset only when it is non-null, so an absent asset leaves that
     * builder field unset. The icon and the media view are built in separate try blocks, so an
     * exception in either is logged and skipped while the rest of the builder is still filled.
     */
    private fun prepareMaxNativeAdBuilder(
        nativeAd: NativeAdForMediation,
        context: Context,
        template: NativeAdTemplate
    ): MaxNativeAd.Builder {
        val builder = MaxNativeAd.Builder()
        // The MAX format is NATIVE whichever template was chosen; the template affects only the
        // media view below.
        builder.setAdFormat(MaxAdFormat.NATIVE)
        nativeAd.title?.let { builder.setTitle(it) }
        nativeAd.sponsorText?.let { builder.setAdvertiser(it) }
        nativeAd.description?.let { builder.setBody(it) }
        nativeAd.callToActionText?.let { builder.setCallToAction(it) }
        try {
            // A non-null icon URI string is parsed into a Uri for the MAX icon; an exception here
            // leaves the ad without an icon.
            nativeAd.iconUri?.let {
                builder.setIcon(MaxNativeAd.MaxNativeAdImage(Uri.parse(it)))
            }
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "PrepareMaxNativeAdBuilder failed to setMediaView on applovin adapter with exception", e)
        }

        try {

            // A Moloco video view wins when present. Without one, MEDIUM uses the main image with
            // handleImageClick, and SMALL reuses the icon URI with handleIconClick, so a small ad
            // may show its icon both as icon and as media.
            val mediaView = nativeAd.getVideo() ?: imageViewFrom(
                context = context,
                imageUri = if (template == NativeAdTemplate.MEDIUM) nativeAd.mainImageUri else nativeAd.iconUri,
                onClick = {
                    if (template == NativeAdTemplate.MEDIUM) nativeAd.handleImageClick()
                    else nativeAd.handleIconClick()
                }
            )
            // If there is neither a video nor a usable image, mediaView is null, no tag is set,
            // and setMediaView receives null.
            mediaView?.tag = MEDIA_VIEW_TAG
            builder.setMediaView(mediaView)
        } catch (e: Exception) {
            MolocoLogger.error(msg = e.toString())
        }

        // The rating is widened to Double for MAX; a null rating leaves the star rating unset.
        nativeAd.rating?.let { builder.setStarRating(it.toDouble()) }

        return builder
    }

    /**
     * Returns null when imageUri is null or when building the view throws. Otherwise it returns an
     * ImageView loaded from the URI that adjusts its bounds to the image, keeps the aspect ratio
     * with FIT_CENTER, and runs onClick when tapped.
     */
    private fun imageViewFrom(context: Context, imageUri: String?, onClick: () -> Unit): View? {
        return try {
            imageUri?.let {
                ImageView(context).apply {
                    setImageURI(Uri.parse(it))
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setOnClickListener { onClick() }
                }
            }
        } catch (e: Exception) {
            MolocoLogger.error(
                TAG,
                "ImageView parsing failed in function imageViewFrom on applovin adapter with exception",
                e
            )
            null
        }
    }
    //endregion

    //region MaxInterstitialAdapter
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        // Same early failure as the other loads when Moloco has not finished initializing.
        if (!isMolocoSdkInitialized.get()) {
            listener.onInterstitialAdLoadFailed(MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT.toMaxErrorCode())
            return
        }
        val context: Context = activity
        setPrivacy(parameters, context)
        val adFormatTypeInterstitial = AdFormatType.INTERSTITIAL
        val adLoadKey = parameters.thirdPartyAdPlacementId
        // A null from the Moloco factory fails the load with SDK_INVALID_CONFIGURATION before any
        // bid token is requested.
        val createdInterstitialAd = Moloco.createInterstitial(adLoadKey)
        if (createdInterstitialAd == null) {
            listener.onInterstitialAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
        } else {
            // Official mode waits for a bid token and loads with MAX_OFFICIAL; custom mode loads
            // at once with CUSTOM and no bidResponse.
            if (officialMode) {
                // Request bidToken from Moloco SDK
                Moloco.getBidToken { bidToken, errorType ->
                    if (errorType != null) {
                        listener.onInterstitialAdLoadFailed(errorType.toMaxErrorCode())
                    } else {
                        // Only loads the ad into the shared fullscreen sub-adapter; nothing is
                        // displayed until showInterstitialAd runs.
                        fullscreenAdAdapter.load(
                            adLoadKey = adLoadKey,
                            adFormatType = adFormatTypeInterstitial,
                            context = context,
                            ad = createdInterstitialAd,
                            adLoadListener = createFullscreenAdLoadListener(
                                adFormatType = adFormatTypeInterstitial,
                                listener = listener,
                            ),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidResponse = bidToken,
                        )
                    }
                }
            } else {
                fullscreenAdAdapter.load(
                    adLoadKey = adLoadKey,
                    adFormatType = adFormatTypeInterstitial,
                    context = context,
                    ad = createdInterstitialAd,
                    adLoadListener = createFullscreenAdLoadListener(
                        adFormatType = adFormatTypeInterstitial,
                        listener = listener,
                    ),
                    mediationType = MediationType.CUSTOM,
                )
            }
        }
    }

    /**
     * No ad or placement id is passed here; the ad reached fullscreenAdAdapter only through
     * loadInterstitialAd, so that load must come first on this instance. Each call builds a fresh
     * show listener bound to the given MAX listener.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        val adFormatTypeInterstitial = AdFormatType.INTERSTITIAL
        fullscreenAdAdapter.show(
            adFormatType = adFormatTypeInterstitial,
            adShowListener = createFullscreenAdShowListener(
                adFormatType = adFormatTypeInterstitial,
                listener = listener,
            ),
        )
    }
    //endregion

    //region MaxRewardedAdapter
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        if (!isMolocoSdkInitialized.get()) {
            listener.onRewardedAdLoadFailed(MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT.toMaxErrorCode())
            return
        }
        val context: Context = activity
        setPrivacy(parameters, context)
        val adFormatTypeRewarded = AdFormatType.REWARDED
        val adLoadKey = parameters.thirdPartyAdPlacementId
        // MAX rewarded ads are backed by a Moloco rewarded interstitial, and a null result fails
        // the load with SDK_INVALID_CONFIGURATION.
        val createdRewarded = Moloco.createRewardedInterstitial(adLoadKey)
        if (createdRewarded == null) {
            listener.onRewardedAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
        } else {
            // Same token-then-load order as for interstitials, but here the token result is logged
            // whether or not it carries an error.
            if (officialMode) {
                // Request bidToken from Moloco SDK
                Moloco.getBidToken { bidToken, errorType ->
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatTypeRewarded.toTitlecase()} Fetched bidToken with error: $errorType")
                    if (errorType != null) {
                        listener.onRewardedAdLoadFailed(errorType.toMaxErrorCode())
                    } else {
                        fullscreenAdAdapter.load(
                            adLoadKey = adLoadKey,
                            adFormatType = adFormatTypeRewarded,
                            context = context,
                            ad = createdRewarded,
                            adLoadListener = createFullscreenAdLoadListener(
                                adFormatType = adFormatTypeRewarded,
                                listener = listener,
                            ),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidResponse = bidToken,
                        )
                    }
                }
            } else {
                fullscreenAdAdapter.load(
                    adLoadKey = adLoadKey,
                    adFormatType = adFormatTypeRewarded,
                    context = context,
                    ad = createdRewarded,
                    adLoadListener = createFullscreenAdLoadListener(
                        adFormatType = adFormatTypeRewarded,
                        listener = listener,
                    ),
                    mediationType = MediationType.CUSTOM,
                )
            }
        }
    }

    /**
     * configureReward receives these parameters before getReward is read. The reward is captured
     * once into the show listener, so onUserRewarded reports that same value even if the base
     * class reward changes later.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        val adFormatTypeRewarded = AdFormatType.REWARDED
        configureReward(parameters)
        fullscreenAdAdapter.show(
            adFormatType = adFormatTypeRewarded,
            adShowListener = createFullscreenAdShowListener(
                adFormatType = adFormatTypeRewarded,
                listener = listener,
                reward = getReward()
            )
        )
    }

    /**
     * One load listener serves both fullscreen formats by testing the listener's runtime type,
     * interstitial first and then rewarded. Any other type is only logged, so MAX receives no load
     * callback for it.
     */
    private fun createFullscreenAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener
    ): AdLoad.Listener {
        return object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} successfully loaded")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoaded()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdLoaded()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoadFailed(
                        molocoAdError.errorType.toMaxErrorCode()
                    )

                    is MaxRewardedAdapterListener -> listener.onRewardedAdLoadFailed(
                        molocoAdError.errorType.toMaxErrorCode()
                    )

                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            private fun logError(throwable: Throwable) {
                MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", throwable, true)
            }
        }
    }

    /**
     * Show listener shared by interstitial and rewarded ads. reward defaults to null and is
     * supplied only by showRewardedAd. The reward and video-progress callbacks reach rewarded
     * listeners only and are logged as unexpected for any other listener, including an
     * interstitial one.
     */
    private fun createFullscreenAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener,
        reward: MaxReward? = null,
    ): RewardedInterstitialAdShowListener {
        return object : RewardedInterstitialAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdDisplayed()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdDisplayed()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // Whatever Moloco error arrives, MAX gets the fixed AD_DISPLAY_FAILED error,
                // without Moloco's code or description.
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdDisplayFailed(
                        MaxAdapterError.AD_DISPLAY_FAILED
                    )

                    is MaxRewardedAdapterListener -> listener.onRewardedAdDisplayFailed(
                        MaxAdapterError.AD_DISPLAY_FAILED
                    )

                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdHidden()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdHidden()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdClicked()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdClicked()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            /**
             * Forwards the reward captured when this listener was built; for a listener created
             * without one, MAX receives null.
             */
            override fun onUserRewarded(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxRewardedAdapterListener -> listener.onUserRewarded(reward)
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxRewardedAdapterListener -> listener.onRewardedAdVideoStarted()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxRewardedAdapterListener -> listener.onRewardedAdVideoCompleted()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            private fun logError(throwable: Throwable) {
                MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", throwable, true)
            }
        }
    }
    //endregion

    override fun getAdapterVersion(): String {
        return "2.3.0.0"
    }

    /**
     * Returns a fixed string; it is not read from the Moloco SDK at run time.
     */
    override fun getSdkVersion(): String {
        return "2.3.0"
    }

    /**
     * This wraps the Moloco native ad as a MaxNativeAd and registers itself as that ad's
     * interaction listener when constructed, so onImpressionHandled can reach onNativeAdDisplayed.
     * Impressions and general clicks are forwarded to MAX with null extra info.
     */
    private class MolocoMaxNativeAd(
        private val molocoNativeAd: NativeAdForMediation,
        molocoToMaxNativeAdBuilder: MaxNativeAd.Builder,
        private val maxListener: MaxNativeAdAdapterListener
    ) : MaxNativeAd(molocoToMaxNativeAdBuilder), NativeAdForMediation.InteractionListener {
        /**
         * Registration runs during construction, so the Moloco ad's interaction callbacks reach
         * this object as soon as createNativeAdLoadListener builds it, before MAX even receives
         * the ad.
         */
        init {
            molocoNativeAd.setInteractionListener(this)
        }

        override fun onImpressionHandled() {
            maxListener.onNativeAdDisplayed(null)
        }

        override fun onGeneralClickHandled() {
            maxListener.onNativeAdClicked(null)
        }

        /**
         * Called when the publisher renders the ad, which records its impression. Any click
         * listener already set on the given views is replaced. Null entries are skipped, the
         * container is not used, and the method always reports success.
         */
        override fun prepareForInteraction(
            clickableViews: List<View?>, container: ViewGroup
        ): Boolean {
            // Forward clicks on every clickable view to the Moloco native ad
            clickableViews.forEach { clickable ->
                clickable?.setOnClickListener {
                    // If the media ImageView built by imageViewFrom is among these views, its
                    // image or icon click handler is replaced by this general one. MAX is not
                    // called here directly; its click callback comes through
                    // onGeneralClickHandled.
                    molocoNativeAd.handleGeneralAdClick()
                }
            }
            // Runs after the click listeners are attached, on every call to prepareForInteraction,
            // so rendering the same ad twice calls handleImpression twice.
            molocoNativeAd.handleImpression()

            return true
        }
    }
}
