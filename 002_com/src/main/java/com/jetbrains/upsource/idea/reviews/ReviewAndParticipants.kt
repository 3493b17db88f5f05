/*
 * Pairs a review with its participants, grouped by role.
 */
package com.jetbrains.upsource.idea.reviews

import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole

class ReviewAndParticipants(
        val review: Review,
        val participants: Map<ReviewParticipantRole, List<FullUserInfo>>
)
