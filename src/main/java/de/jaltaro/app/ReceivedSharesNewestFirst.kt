package de.jaltaro.app

fun receivedSharesNewestFirst(): Comparator<InternalShareRecord> = compareByDescending { it.createdAt }
