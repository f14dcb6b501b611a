package com.garletia.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * An OTLP/HTTP metrics receiver on loopback. It answers {@link #status} to every request; each
 * request answered 200 is decoded (gzip, then protobuf) and kept with its content type and
 * encoding. Other answers are only counted.
 */
class OtlpReceiver implements AutoCloseable {

  /** One data point of a number metric, with its attributes and its resource's attributes. */
  record Point(String metric, long value, Map<String, String> attributes, Map<String, String> resource) {}

  private final HttpServer server;
  final List<String> headers = new CopyOnWriteArrayList<>();
  final List<Point> points = new CopyOnWriteArrayList<>();
  final List<Integer> refused = new CopyOnWriteArrayList<>();
  volatile int status = 200;

  OtlpReceiver() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/metrics", this::handle);
    server.start();
  }

  /** The base URL to configure: requests come to its /metrics. */
  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (status != 200) {
        refused.add(status);
        exchange.sendResponseHeaders(status, -1);
        return;
      }
      headers.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
          + exchange.getRequestHeaders().getFirst("Content-Encoding"));
      try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
        ExportMetricsServiceRequest request = ExportMetricsServiceRequest.parseFrom(body);
        for (ResourceMetrics resourceMetrics : request.getResourceMetricsList()) {
          Map<String, String> resource = attributes(resourceMetrics.getResource().getAttributesList());
          for (ScopeMetrics scopeMetrics : resourceMetrics.getScopeMetricsList()) {
            scopeMetrics.getMetricsList().forEach(metric -> {
              List<NumberDataPoint> dataPoints = new ArrayList<>(metric.getSum().getDataPointsList());
              dataPoints.addAll(metric.getGauge().getDataPointsList());
              dataPoints.forEach(point -> points.add(
                  new Point(metric.getName(), point.getAsInt(), attributes(point.getAttributesList()), resource)));
            });
          }
        }
      }
      exchange.sendResponseHeaders(200, -1);
    }
  }

  private static Map<String, String> attributes(List<KeyValue> keyValues) {
    return keyValues.stream().collect(Collectors.toMap(KeyValue::getKey, keyValue -> keyValue.getValue().getStringValue()));
  }

  /** The points of the named metric received so far. */
  List<Point> points(String metric) {
    return points.stream().filter(point -> point.metric().equals(metric)).collect(Collectors.toList());
  }

  /** Waits up to the given seconds for the condition; false if it never held. */
  static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(100);
    }
    return true;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
