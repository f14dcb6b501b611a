package com.garletia.mule.runtime.gw.api;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * Contract information by API.
 */
public interface ApiContracts extends Disposable
{

    /**
     * Applies a list of contracts, replacing any previous configuration.
     *
     * @param contracts the contracts to be applied for an API.
     * @return the contracts of the API.
     */
    ApiContracts updateContracts(List<Contract> contracts);

    /**
     * Applies a list of contracts, replacing any previous configuration.
     *
     * @param contracts the contracts to be applied for an API.
     * @return the contracts of the API.
     */
    ApiContracts updateContracts(Contract... contracts);

    /**
     * Gets the SLA information for a client that is connecting to the specific API.
     *
     * @param client the client information
     * @return the SLA information for the provided client against this API.
     * @throws ForbiddenClientException in case the client is only valid for a different API.
     */
    Sla sla(Client client) throws ForbiddenClientException;


    /**
     * Gets the SLA information for a client that is connecting to the specific API.
     *
     * @param clientId the client ID
     * @return the SLA information for the provided client against this API.
     * @throws ForbiddenClientException in case the client is only valid for a different API.
     */
    Sla sla(String clientId) throws ForbiddenClientException;

    /**
     * Validates if the provided client ID and client secret exist for this API.
     *
     * @param clientId     client ID
     * @param clientSecret client secret
     * @return the information of the client
     * @throws ForbiddenClientException in case the client ID and client secret are not valid for this API.
     */
    Client validate(String clientId, String clientSecret) throws ForbiddenClientException;

    /**
     * Returns information about a client that is connecting to the specific API.
     *
     * @param clientId     client ID
     * @return the information of the client
     * @throws ForbiddenClientException in case the client ID is only valid for a different API.
     */
    Client validate(String clientId) throws ForbiddenClientException;

    /**
     * Returns the contracts for this API.
     *
     * @return the list of {@code Contract}s for this API.
     */
    default List<Contract> contracts() {
        // Returns a new empty list on every call, so callers may change it without touching shared
        // state. Implementations that keep contracts are expected to override this.
        return new ArrayList<>();
    }

    /**
     * No resources to release by default. Implementations that hold caches or listeners should
     * override this, because the interface extends Disposable.
     */
    @Override
    default void dispose() {
    }
}
