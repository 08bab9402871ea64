/*
 * Byte codes for PrivacyPolicy.information_type: inline HTML content or a URL.
 */
@file:JvmName("PrivacyPolicyKt")

package es.i2a.cronos.model

const val PRIVACY_POLICY_INFORMATION_TYPE_HTML_CONTENT: Byte = 0x01

const val PRIVACY_POLICY_INFORMATION_TYPE_URL: Byte          = 0x02
