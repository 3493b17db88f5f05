/*
 * Property reference bound to a receiver that must be a ReviewDetailsPanel. get and set cast that
 * receiver and go through the panel's review accessors, while the name and getter signature given
 * to the base class describe that property.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.reviews.Review
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Read and write accessor for the panel's review property.
 */
internal class ReviewPropertyReference(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ReviewDetailsPanel::class.java,
        "review",
        "getReview()Lcom/jetbrains/upsource/idea/reviews/Review;",
        0
    ) {
    override fun get(): Any? = (receiver as ReviewDetailsPanel).review

    /**
     * Any value that is not a Review fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ReviewDetailsPanel).review = value as Review
    }
}
