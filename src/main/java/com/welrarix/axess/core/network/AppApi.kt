/*
 * Declares the Retrofit suspend endpoints the app calls: four GETs decoding remote data and two
 * POSTs sending feedback and analytics bodies.
 */
package com.welrarix.axess.core.network

import com.welrarix.axess.core.model.AppBootstrapConfig
import com.welrarix.axess.feature.services.ClinicSite
import com.welrarix.axess.feature.services.ServiceProviderDto
import com.welrarix.axess.feature.support.SupportService
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AppApi {
    @GET("api/app/v1/config/")
    suspend fun config(): AppBootstrapConfig

    @GET("api/app/v1/support-services/")
    suspend fun supportServices(): List<SupportService>

    @GET("api/app/v1/clinic-sites/")
    suspend fun clinicSites(): List<ClinicSite>

    /**
     * Unlike the others, this path lacks the app/v1 prefix; the type defaults to clinic and is
     * sent as a query parameter.
     */
    @GET("api/get-service-providers/")
    suspend fun serviceProviders(@Query("type") type: String = "clinic"): List<ServiceProviderDto>

    /**
     * With no return type, the caller learns only success or a thrown error.
     */
    @POST("api/app/v1/feedback/")
    suspend fun submitFeedback(@Body body: FeedbackRequest)

    @POST("api/app/v1/analytics/")
    suspend fun submitAnalyticsEvent(@Body body: AnalyticsEventRequest)
}
