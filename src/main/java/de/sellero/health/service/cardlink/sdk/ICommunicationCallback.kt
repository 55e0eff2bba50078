package de.sellero.health.service.cardlink.sdk

/**
 * Callback to Communicate with SDK
 */
interface ICommunicationCallback : ICardlinkServerCommunicationCallback, ICardCommunicationCallback
