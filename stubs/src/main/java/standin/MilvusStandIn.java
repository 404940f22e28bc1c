// Stand-in: a small in-memory replacement for the Milvus vector database server, for local runs and tests.
package standin;

import com.google.protobuf.InvalidProtocolBufferException;
import io.grpc.Attributes;
import io.grpc.Server;
import io.grpc.ServerTransportFilter;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.GetVersionRequest;
import io.milvus.grpc.GetVersionResponse;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MilvusStandIn extends MilvusServiceGrpc.MilvusServiceImplBase {
    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    private final Map<String, Coll> colls = new LinkedHashMap<>();
    private long nextId = 1;
    private long nextRowId = 1;
    private Server server;
    private final AtomicInteger connections = new AtomicInteger();

    private static final class Coll {
        final long id;
        final long created = System.currentTimeMillis();
        final CollectionSchema schema;
        final Map<String, List<Long>> longs = new LinkedHashMap<>();
        final Map<String, List<float[]>> vectors = new LinkedHashMap<>();
        final Map<String, IndexDescription> indexes = new LinkedHashMap<>();
        int rows;
        boolean loaded;

        Coll(long id, CollectionSchema schema) {
            this.id = id;
            this.schema = schema;
            for (FieldSchema f : schema.getFieldsList()) {
                if (f.getDataType() == DataType.FloatVector) {
                    vectors.put(f.getName(), new ArrayList<>());
                } else {
                    longs.put(f.getName(), new ArrayList<>());
                }
            }
        }
    }

    private MilvusStandIn() {
    }

    public static MilvusStandIn start(int port) {
        MilvusStandIn s = new MilvusStandIn();
        try {
            s.server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(s).addTransportFilter(new ServerTransportFilter() {
                @Override
                public Attributes transportReady(Attributes attributes) {
                    s.connections.incrementAndGet();
                    return attributes;
                }

                @Override
                public void transportTerminated(Attributes attributes) {
                    s.connections.decrementAndGet();
                }
            }).build().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.shutdownNow();
        try {
            server.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int rowCount(String collection) {
        Coll c = colls.get(collection);
        return c == null ? 0 : c.rows;
    }

    public synchronized boolean hasIndex(String collection) {
        Coll c = colls.get(collection);
        return c != null && !c.indexes.isEmpty();
    }

    /** Client connections still open, once those that are closing have had a second to end. */
    public int openConnections() {
        try {
            for (int i = 0; i < 20 && connections.get() > 0; i++) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return connections.get();
    }

    public synchronized Set<String> collections() {
        return new TreeSet<>(colls.keySet());
    }

    private static Status error(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setReason(reason).build();
    }

    private static <T> void reply(StreamObserver<T> out, T value) {
        out.onNext(value);
        out.onCompleted();
    }

    private static Status missing(String name) {
        return error(ErrorCode.CollectionNotExists, "can't find collection: " + name);
    }

    private static int dim(FieldSchema f) {
        for (KeyValuePair p : f.getTypeParamsList()) {
            if (p.getKey().equals("dim")) {
                return Integer.parseInt(p.getValue());
            }
        }
        return -1;
    }

    @Override
    public void getVersion(GetVersionRequest req, StreamObserver<GetVersionResponse> out) {
        // The version string is fixed here, whereas a Milvus server reports the version it
        // actually runs.
        reply(out, GetVersionResponse.newBuilder().setStatus(OK).setVersion("v2.3.4").build());
    }

    @Override
    public void checkHealth(CheckHealthRequest req, StreamObserver<CheckHealthResponse> out) {
        // Always healthy in this stub; Milvus sets isHealthy to false and lists reasons when one
        // of its components is unhealthy.
        reply(out, CheckHealthResponse.newBuilder().setStatus(OK).setIsHealthy(true).build());
    }

    @Override
    public synchronized void hasCollection(HasCollectionRequest req, StreamObserver<BoolResponse> out) {
        reply(out, BoolResponse.newBuilder().setStatus(OK).setValue(colls.containsKey(req.getCollectionName())).build());
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest req, StreamObserver<Status> out) {
        reply(out, create(req));
    }

    private Status create(CreateCollectionRequest req) {
        String name = req.getCollectionName();
        if (!name.matches("[A-Za-z_]\\w{0,254}")) {
            return error(ErrorCode.IllegalCollectionName, "Invalid collection name: " + name + ". The first character of a collection name must be an underscore or letter, the others letters, numbers or underscores");
        }
        if (colls.containsKey(name)) {
            return error(ErrorCode.UnexpectedError, "collection already exists: " + name);
        }
        CollectionSchema schema;
        try {
            schema = CollectionSchema.parseFrom(req.getSchema());
        } catch (InvalidProtocolBufferException e) {
            return error(ErrorCode.IllegalArgument, "invalid schema: " + e.getMessage());
        }
        CollectionSchema.Builder b = schema.toBuilder().setName(name).clearFields();
        for (FieldSchema f : schema.getFieldsList()) {
            b.addFields(f.toBuilder().setFieldID(100 + b.getFieldsCount()));
        }
        colls.put(name, new Coll(nextId++, b.build()));
        return OK;
    }

    @Override
    public synchronized void describeCollection(DescribeCollectionRequest req, StreamObserver<DescribeCollectionResponse> out) {
        Coll c = colls.get(req.getCollectionName());
        DescribeCollectionResponse.Builder r = DescribeCollectionResponse.newBuilder();
        if (c == null) {
            r.setStatus(missing(req.getCollectionName()));
        } else {
            // One shard and one partition are reported whatever the create request asked for,
            // since the stub ignores the request's shard count; Milvus reports the shards the
            // collection was created with.
            r.setStatus(OK).setSchema(c.schema).setCollectionID(c.id).setCollectionName(req.getCollectionName())
                    .setShardsNum(1).setNumPartitions(1).setCreatedUtcTimestamp(c.created).setCreatedTimestamp(c.created << 18);
        }
        reply(out, r.build());
    }

    @Override
    public synchronized void createIndex(CreateIndexRequest req, StreamObserver<Status> out) {
        reply(out, index(req));
    }

    /**
     * Neither the collection nor the field is checked here, while Milvus answers an unknown
     * collection or field with an error status.
     */
    private Status index(CreateIndexRequest req) {
        Coll c = colls.get(req.getCollectionName());
        FieldSchema field = c.schema.getFieldsList().stream().filter(f -> f.getName().equals(req.getFieldName())).findFirst().orElse(null);
        String name = req.getIndexName().isEmpty() ? field.getName() : req.getIndexName();
        // The index is marked Finished at once and its parameters are not validated; Milvus builds
        // indexes in the background and reports progress until the build ends.
        c.indexes.put(field.getName(), IndexDescription.newBuilder().setIndexName(name).setIndexID(nextId++)
                .setFieldName(field.getName()).addAllParams(req.getExtraParamsList()).setState(IndexState.Finished).build());
        return OK;
    }

    @Override
    public synchronized void describeIndex(DescribeIndexRequest req, StreamObserver<DescribeIndexResponse> out) {
        Coll c = colls.get(req.getCollectionName());
        DescribeIndexResponse.Builder r = DescribeIndexResponse.newBuilder();
        // When nothing matches, the stub replies success with an empty list, where Milvus returns
        // an index-not-found error; indexed rows always equal total rows here.
        for (IndexDescription d : c.indexes.values()) {
            if (req.getIndexName().isEmpty() || req.getIndexName().equals(d.getIndexName())) {
                r.addIndexDescriptions(d.toBuilder().setIndexedRows(c.rows).setTotalRows(c.rows));
            }
        }
        reply(out, r.setStatus(OK).build());
    }

    @Override
    public synchronized void insert(InsertRequest req, StreamObserver<MutationResult> out) {
        MutationResult.Builder r = MutationResult.newBuilder();
        Status s = insert(req, r);
        reply(out, r.setStatus(s).build());
    }

    /**
     * No check is made that the fields, types or row counts match the schema; Milvus rejects such
     * inserts with an error status instead of storing them.
     */
    private Status insert(InsertRequest req, MutationResult.Builder result) {
        Coll c = colls.get(req.getCollectionName());
        Map<String, FieldData> data = new LinkedHashMap<>();
        for (FieldData d : req.getFieldsDataList()) {
            data.put(d.getFieldName(), d);
        }
        int n = req.getNumRows();
        Map<String, List<Long>> longs = new LinkedHashMap<>();
        Map<String, List<float[]>> vectors = new LinkedHashMap<>();
        List<Long> ids = null;
        for (FieldSchema f : c.schema.getFieldsList()) {
            FieldData d = data.remove(f.getName());
            if (f.getIsPrimaryKey() && f.getAutoID()) {
                ids = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    ids.add(nextRowId++);
                }
                longs.put(f.getName(), ids);
                continue;
            }
            if (f.getDataType() == DataType.FloatVector) {
                int dim = dim(f);
                List<Float> flat = d.getVectors().getFloatVector().getDataList();
                List<float[]> rows = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    float[] v = new float[dim];
                    for (int j = 0; j < dim; j++) {
                        v[j] = flat.get(i * dim + j);
                    }
                    rows.add(v);
                }
                vectors.put(f.getName(), rows);
            } else {
                List<Long> values = d.getScalars().getLongData().getDataList();
                longs.put(f.getName(), values);
                if (f.getIsPrimaryKey()) {
                    ids = values;
                }
            }
        }
        longs.forEach((k, v) -> c.longs.get(k).addAll(v));
        vectors.forEach((k, v) -> c.vectors.get(k).addAll(v));
        c.rows += n;
        result.setIDs(IDs.newBuilder().setIntId(LongArray.newBuilder().addAllData(ids))).setInsertCnt(n)
                .setTimestamp(System.currentTimeMillis() << 18);
        for (int i = 0; i < n; i++) {
            result.addSuccIndex(i);
        }
        return OK;
    }

    @Override
    public synchronized void loadCollection(LoadCollectionRequest req, StreamObserver<Status> out) {
        // Loading completes at once and needs no index; Milvus loads in the background and refuses
        // to load a collection whose vector field has no index.
        colls.get(req.getCollectionName()).loaded = true;
        reply(out, OK);
    }

    @Override
    public synchronized void showCollections(ShowCollectionsRequest req, StreamObserver<ShowCollectionsResponse> out) {
        ShowCollectionsResponse.Builder r = ShowCollectionsResponse.newBuilder();
        List<String> names = req.getCollectionNamesCount() > 0 ? req.getCollectionNamesList() : new ArrayList<>(colls.keySet());
        for (String name : names) {
            Coll c = colls.get(name);
            r.addCollectionNames(name).addCollectionIds(c.id).addCreatedUtcTimestamps(c.created)
                    .addCreatedTimestamps(c.created << 18).addInMemoryPercentages(c.loaded ? 100 : 0).addQueryServiceAvailable(c.loaded);
        }
        reply(out, r.setStatus(OK).build());
    }
}
