/*
 * Deploys flow definitions from JSON DSL text and serves lookups and deprecation over a
 * FlowRepository. deploy parses the text with DslParser into a FlowDefinition, reads the same text
 * again into a raw FlowDsl for DslValidator, rejects a (flowKey, version) pair that is already
 * stored, and saves an ACTIVE copy under a new id. findActive and listVersions hand straight off
 * to the repository, while deprecate finds the matching version and flips its status.
 */
package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.api.FlowDefinitionService;
import cloud.alvelor.base.flow.dsl.DslParser;
import cloud.alvelor.base.flow.dsl.DslValidator;
import cloud.alvelor.base.flow.dsl.FlowDsl;
import cloud.alvelor.base.flow.exception.FlowDefinitionException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.json.spi.JsonProvider;
import cloud.alvelor.base.json.spi.JsonProviderFactory;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Default in-process {@link FlowDefinitionService}.
 */
public final class DefaultFlowDefinitionService implements FlowDefinitionService {

    /**
     * All four collaborators are required; both constructors reject null with requireNonNull.
     */
    private final FlowRepository repo;
    private final DslParser parser;
    private final DslValidator validator;
    private final IdProvider idProvider;

    /**
     * Constructor using a default {@link DslParser}, {@link DslValidator} and {@link IdProvider#DEFAULT}.
     */
    public DefaultFlowDefinitionService(FlowRepository repo) {
        this(repo, new DslParser(), new DslValidator(), IdProvider.DEFAULT);
    }

    /**
     * Constructor with custom {@link DslParser} (allows quota override) and pluggable
     * {@link IdProvider}.
     */
    public DefaultFlowDefinitionService(FlowRepository repo, DslParser parser,
                                        DslValidator validator, IdProvider idProvider) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.parser = Objects.requireNonNull(parser, "parser");
        this.validator = Objects.requireNonNull(validator, "validator");
        this.idProvider = Objects.requireNonNull(idProvider, "idProvider");
    }

    @Override
    public FlowDefinition deploy(String dslJson) {
        Objects.requireNonNull(dslJson, "dslJson");
        // Every field of the stored copy below comes from this parsed result, not from the raw
        // FlowDsl read for validation.
        FlowDefinition parsed = parser.parse(dslJson);
        // 加载阶段的校验, 失败时整体拒绝.
        // 此处重新解析一次以拿到 FlowDsl 结构供 validator 检查 (parser 没暴露).
        try {
            // The validator receives both the bound FlowDsl and the original text.
            JsonProvider provider = JsonProviderFactory.getProvider();
            FlowDsl raw = provider.fromJson(dslJson, FlowDsl.class);
            validator.validate(raw, dslJson);
        } catch (RuntimeException re) {
            // A FlowException raised during binding or validation keeps its own code; any other
            // runtime failure is wrapped as DSL_INVALID, with the cause kept and its message
            // appended.
            if (re instanceof FlowException) {
                throw re;
            }
            throw new FlowDefinitionException(FlowErrorCode.DSL_INVALID.code(),
                    "validation failed: " + re.getMessage(), re);
        }
        // unique check on (flowKey, version) using the parsed version.
        List<FlowDefinition> existing = repo.findDefinitionVersions(parsed.flowKey());
        // Only the version number is compared; the first match among the returned versions stops
        // the deploy before anything is saved.
        for (FlowDefinition e : existing) {
            if (e.version() == parsed.version()) {
                throw new FlowDefinitionException(FlowErrorCode.DEF_DUPLICATE.code(),
                        "definition already exists for flowKey=" + parsed.flowKey()
                                + ", version=" + parsed.version());
            }
        }
        // The stored copy takes a new id from idProvider, forces status ACTIVE, stamps the current
        // time and passes null as the final argument.
        FlowDefinition toStore = new FlowDefinition(
                idProvider.newId(),
                parsed.flowKey(),
                parsed.version(),
                parsed.name(),
                parsed.dslJson(),
                FlowStatus.ACTIVE,
                parsed.steps(),
                parsed.transitions(),
                Instant.now(),
                null
        );
        // The result is whatever saveDefinition returns, not the toStore object itself.
        return repo.saveDefinition(toStore);
    }

    @Override
    public Optional<FlowDefinition> findActive(String flowKey) {
        return repo.findActiveDefinition(flowKey);
    }

    @Override
    public List<FlowDefinition> listVersions(String flowKey) {
        return repo.findDefinitionVersions(flowKey);
    }

    @Override
    public void deprecate(String flowKey, int version) {
        // Find target by version; flip status
        List<FlowDefinition> all = repo.findDefinitionVersions(flowKey);
        // Only the first entry with a matching version is updated; when none matches, the loop
        // falls through to the exception below.
        for (FlowDefinition d : all) {
            if (d.version() == version) {
                repo.updateDefinitionStatus(d.id(), FlowStatus.DEPRECATED);
                return;
            }
        }
        // flowKey goes through InputSanitizer.forErrorMessage before it enters the message, while
        // the int version is appended as is.
        throw new FlowDefinitionException(FlowErrorCode.DEF_DEPRECATED.code(),
                "definition not found: flowKey=" + InputSanitizer.forErrorMessage(flowKey) + ", version=" + version);
    }
}
