package net.welvilin.vpn.ui.staticnodes

/**
 * These positions must match the order of the rows added in updateList.
 */
internal const val STATICNODES_ADVANCED_POS_FIRST_NODE = 0

internal const val STATICNODES_ADVANCED_POS_SECOND_NODE = 1
